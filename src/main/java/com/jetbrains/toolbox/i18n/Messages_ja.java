/*
 * Serves a fixed set of localized messages through the standard ResourceBundle API. A static
 * initializer first rebuilds a pool of strings by cutting length-prefixed entries out of packed
 * chunks and XOR-decoding each one with prepareKey and decodeString. It then fills an
 * open-addressed hash table whose even slots hold keys and whose odd slots hold the matching
 * values, each value taken from the pool by index. lookup probes that table by the key's hash,
 * handleGetObject unwraps plural entries to their first form, and getKeys walks the even slots in
 * index order. pluralEval maps every count to form 0, and get_msgid_plural_table returns a new
 * array of eight pool entries.
 */
package com.jetbrains.toolbox.i18n;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Has no per-instance data apart from the inherited parent link, because every lookup reads the
 * static table, so all instances answer alike. ResourceBundle.getObject and getString reach this
 * class through handleGetObject and fall back to the parent bundle when it returns null.
 */
public class Messages_ja extends ResourceBundle {

    /**
     * Despite its name, this pool holds decoded text once the static initializer has run, filled
     * strictly in order by the running counter pos. The table and get_msgid_plural_table pick
     * entries by fixed index, so each index must keep referring to the same text. One index may
     * serve several keys: entry 495 is the value at both table[799] and table[951].
     */
    private static final String[] encodedStrings = new String[722];

    /**
     * Length 1378 is twice the bucket count that lookup hashes into. A key sits at index 2k and
     * its value at 2k + 1. A null at an even index marks a free bucket, and both lookup and the
     * enumeration rely on that to stop or to skip. Values are either a String or a one-element
     * String[] for plural entries.
     */
    private static final Object[] table = new Object[1378];

    static {
        // These locals alias the static arrays, so every write below fills the fields themselves
        // rather than copies.
        String[] encodedStrings = Messages_ja.encodedStrings;
        Object[] table = Messages_ja.table;

        // Decode the packed string pool: each entry is preceded by its length character,
        // the first pass uses seed 14, the second pass seed 99.
        int pos = 0;
        // chunk0 is the pool being read and chunkLen its length. Both are replaced once, when the
        // first pool is used up, so the loop can carry on into the second pool.
        String chunk0 = "";
        int chunkLen = chunk0.length();
        // length is the char count of the entry about to be read, used as a number. The first
        // entry's length is given here; every later length is the character right after the
        // previous entry.
        char length = '\u001b';
        // next points at the current length character. Starting at -1 makes the pre-increment
        // below land on index 0, where the first entry's text begins.
        int next = -1;
        decode:
        while (true) {
            // Each pass of the outer loop decodes one first-pool entry with seed 14. A continue of
            // the decode label returns here, which resets the seed for the next entry.
            int seed = 14;
            next++;
            // next has just stepped past the length character, so the substring covers exactly
            // length chars of entry text.
            String chunk1 = chunk0.substring(next, next + length);
            // -1 selects the first-pool branch of the switch. 0 marks the second pool, which is
            // handled entirely inside this inner loop.
            int state = -1;
            while (true) {
                // prepareKey hands back a new char array that decodeString overwrites, so the pool
                // substring itself is never changed.
                String str = decodeString(seed, prepareKey(chunk1));
                switch (state) {
                    // Second pool: store the entry, then either read the next length and leave the
                    // switch to fetch that entry with seed 99, or end all decoding once the pool
                    // runs out.
                    case 0:
                        // pos keeps counting across both pools, so second-pool strings are stored
                        // directly after the first-pool ones.
                        encodedStrings[pos++] = str;
                        // Adding length moves next onto the character after the entry, which is
                        // the next entry's length, as long as it is still inside the pool.
                        if ((next += length) < chunkLen) {
                            length = chunk0.charAt(next);
                            break;
                        }
                        break decode;

                    // First pool: after storing, either restart the outer loop for the next entry
                    // or, at the end of the pool, switch to the second pool below.
                    default:
                        encodedStrings[pos++] = str;
                        if ((next += length) < chunkLen) {
                            length = chunk0.charAt(next);
                            continue decode;
                        }
                        // Switching pools resets next to -1 and supplies a fresh first length, so
                        // the increment below starts the second pool at index 0, exactly as the
                        // first pool began.
                        chunk0 = "";
                        chunkLen = chunk0.length();
                        length = '\r';
                        next = -1;
                        break;
                }
                // Every entry from here on is decoded with seed 99. This point is reached both on
                // switching pools and after each second-pool entry.
                seed = 99;
                next++;
                chunk1 = chunk0.substring(next, next + length);
                state = 0;
            }
        }

        // Each pair of lines puts a key at an even index and its value at the next odd index. The
        // even index is the bucket that lookup's probe sequence reaches for that key, so moving a
        // pair to another index stops the key from being found. Even indices left unset stay null
        // and end probe chains.
        table[0] = "";
        table[1] = encodedStrings[688];
        table[2] = encodedStrings[621];
        table[3] = encodedStrings[497];
        table[4] = encodedStrings[201];
        table[5] = encodedStrings[331];
        table[6] = encodedStrings[450];
        table[7] = encodedStrings[425];
        table[10] = encodedStrings[269];
        table[11] = encodedStrings[42];
        table[16] = encodedStrings[503];
        table[17] = encodedStrings[16];
        table[18] = encodedStrings[643];
        table[19] = encodedStrings[324];
        table[22] = encodedStrings[178];
        table[23] = encodedStrings[344];
        table[28] = encodedStrings[604];
        table[29] = encodedStrings[45];
        table[32] = encodedStrings[568];
        table[33] = encodedStrings[461];
        table[36] = encodedStrings[222];
        table[37] = encodedStrings[614];
        table[42] = encodedStrings[514];
        table[43] = encodedStrings[23];
        table[46] = encodedStrings[499];
        table[47] = encodedStrings[146];
        table[48] = encodedStrings[63];
        table[49] = encodedStrings[552];
        table[50] = encodedStrings[695];
        table[51] = encodedStrings[615];
        table[62] = encodedStrings[599];
        table[63] = encodedStrings[39];
        table[68] = encodedStrings[656];
        table[69] = encodedStrings[300];
        table[70] = encodedStrings[434];
        table[71] = encodedStrings[313];
        table[72] = encodedStrings[366];
        table[73] = encodedStrings[223];
        table[74] = encodedStrings[636];
        table[75] = encodedStrings[54];
        table[82] = encodedStrings[390];
        table[83] = encodedStrings[59];
        table[84] = encodedStrings[290];
        table[85] = encodedStrings[571];
        table[86] = encodedStrings[79];
        // A value wrapped in a one-element String[] marks a plural entry. handleGetObject returns
        // element 0 of it, and the other table values are plain Strings.
        table[87] = new String[] {encodedStrings[184],};
        table[94] = encodedStrings[310];
        table[95] = encodedStrings[706];
        table[96] = encodedStrings[199];
        table[97] = encodedStrings[436];
        table[98] = encodedStrings[172];
        table[99] = encodedStrings[50];
        table[100] = encodedStrings[315];
        table[101] = encodedStrings[129];
        table[108] = encodedStrings[491];
        table[109] = encodedStrings[52];
        table[116] = encodedStrings[441];
        table[117] = encodedStrings[60];
        table[120] = encodedStrings[104];
        table[121] = encodedStrings[659];
        table[128] = encodedStrings[624];
        table[129] = encodedStrings[320];
        table[132] = encodedStrings[285];
        table[133] = encodedStrings[483];
        table[136] = encodedStrings[84];
        table[137] = encodedStrings[57];
        table[142] = encodedStrings[465];
        table[143] = encodedStrings[3];
        table[148] = encodedStrings[400];
        table[149] = encodedStrings[350];
        table[150] = encodedStrings[540];
        table[151] = encodedStrings[521];
        table[158] = encodedStrings[145];
        table[159] = encodedStrings[580];
        table[164] = encodedStrings[2];
        table[165] = encodedStrings[682];
        table[166] = encodedStrings[558];
        table[167] = encodedStrings[160];
        table[168] = encodedStrings[469];
        table[169] = encodedStrings[546];
        table[170] = encodedStrings[200];
        table[171] = encodedStrings[404];
        table[172] = encodedStrings[113];
        table[173] = encodedStrings[8];
        table[174] = encodedStrings[646];
        table[175] = encodedStrings[676];
        table[176] = encodedStrings[339];
        table[177] = encodedStrings[298];
        table[178] = encodedStrings[43];
        table[179] = new String[] {encodedStrings[245],};
        table[180] = encodedStrings[14];
        table[181] = encodedStrings[86];
        table[182] = encodedStrings[234];
        table[183] = encodedStrings[345];
        table[184] = encodedStrings[535];
        table[185] = encodedStrings[567];
        table[194] = encodedStrings[240];
        table[195] = encodedStrings[421];
        table[196] = encodedStrings[370];
        table[197] = encodedStrings[640];
        table[198] = encodedStrings[147];
        table[199] = encodedStrings[392];
        table[202] = encodedStrings[409];
        table[203] = encodedStrings[114];
        table[204] = encodedStrings[48];
        table[205] = encodedStrings[150];
        table[208] = encodedStrings[215];
        table[209] = encodedStrings[541];
        table[210] = encodedStrings[579];
        table[211] = encodedStrings[386];
        table[212] = encodedStrings[522];
        table[213] = encodedStrings[566];
        table[214] = encodedStrings[611];
        table[215] = encodedStrings[562];
        table[216] = encodedStrings[481];
        table[217] = encodedStrings[191];
        table[220] = encodedStrings[278];
        table[221] = encodedStrings[518];
        table[222] = encodedStrings[76];
        table[223] = encodedStrings[532];
        table[224] = encodedStrings[451];
        table[225] = encodedStrings[367];
        table[230] = encodedStrings[118];
        table[231] = encodedStrings[375];
        table[232] = encodedStrings[379];
        table[233] = encodedStrings[73];
        table[236] = encodedStrings[6];
        table[237] = encodedStrings[382];
        table[244] = encodedStrings[635];
        table[245] = encodedStrings[68];
        table[246] = encodedStrings[175];
        table[247] = encodedStrings[75];
        table[248] = encodedStrings[402];
        table[249] = encodedStrings[142];
        table[250] = encodedStrings[394];
        table[251] = encodedStrings[380];
        table[252] = encodedStrings[368];
        table[253] = encodedStrings[437];
        table[254] = encodedStrings[180];
        table[255] = encodedStrings[302];
        table[258] = encodedStrings[353];
        table[259] = encodedStrings[236];
        table[262] = encodedStrings[668];
        table[263] = encodedStrings[389];
        table[264] = encodedStrings[625];
        table[265] = encodedStrings[219];
        table[266] = encodedStrings[66];
        table[267] = encodedStrings[138];
        table[268] = encodedStrings[601];
        table[269] = encodedStrings[609];
        table[272] = encodedStrings[325];
        table[273] = encodedStrings[83];
        table[274] = encodedStrings[217];
        table[275] = encodedStrings[684];
        table[278] = encodedStrings[565];
        table[279] = encodedStrings[267];
        table[280] = encodedStrings[220];
        table[281] = encodedStrings[713];
        table[286] = encodedStrings[492];
        table[287] = encodedStrings[711];
        table[288] = encodedStrings[356];
        table[289] = encodedStrings[485];
        table[296] = encodedStrings[651];
        table[297] = encodedStrings[312];
        table[298] = encodedStrings[185];
        table[299] = encodedStrings[595];
        table[300] = encodedStrings[143];
        table[301] = encodedStrings[97];
        table[302] = encodedStrings[666];
        table[303] = encodedStrings[35];
        table[304] = encodedStrings[9];
        table[305] = encodedStrings[442];
        table[318] = encodedStrings[306];
        table[319] = encodedStrings[405];
        table[320] = encodedStrings[139];
        table[321] = encodedStrings[553];
        table[328] = encodedStrings[193];
        table[329] = encodedStrings[500];
        table[332] = encodedStrings[372];
        table[333] = encodedStrings[235];
        table[336] = encodedStrings[182];
        table[337] = encodedStrings[70];
        table[340] = encodedStrings[108];
        table[341] = encodedStrings[714];
        table[342] = encodedStrings[516];
        table[343] = encodedStrings[28];
        table[350] = encodedStrings[252];
        table[351] = encodedStrings[526];
        table[352] = encodedStrings[474];
        table[353] = encodedStrings[605];
        table[354] = encodedStrings[156];
        table[355] = encodedStrings[158];
        table[358] = encodedStrings[92];
        table[359] = encodedStrings[98];
        table[362] = encodedStrings[700];
        table[363] = encodedStrings[273];
        table[364] = encodedStrings[212];
        table[365] = encodedStrings[270];
        table[366] = encodedStrings[299];
        table[367] = encodedStrings[153];
        table[368] = encodedStrings[288];
        table[369] = encodedStrings[616];
        table[374] = encodedStrings[95];
        table[375] = encodedStrings[225];
        table[380] = encodedStrings[459];
        table[381] = encodedStrings[673];
        table[384] = encodedStrings[683];
        table[385] = encodedStrings[538];
        table[386] = encodedStrings[308];
        table[387] = encodedStrings[573];
        table[392] = encodedStrings[286];
        table[393] = encodedStrings[626];
        table[398] = encodedStrings[612];
        table[399] = new String[] {encodedStrings[452],};
        table[402] = encodedStrings[632];
        table[403] = encodedStrings[489];
        table[404] = encodedStrings[229];
        table[405] = encodedStrings[456];
        table[408] = encodedStrings[209];
        table[409] = encodedStrings[517];
        table[412] = encodedStrings[658];
        table[413] = encodedStrings[663];
        table[418] = encodedStrings[395];
        table[419] = encodedStrings[64];
        table[424] = encodedStrings[674];
        table[425] = encodedStrings[381];
        table[430] = encodedStrings[358];
        table[431] = new String[] {encodedStrings[561],};
        table[432] = encodedStrings[195];
        table[433] = encodedStrings[304];
        table[434] = encodedStrings[506];
        table[435] = encodedStrings[430];
        table[436] = encodedStrings[19];
        table[437] = encodedStrings[588];
        table[440] = encodedStrings[627];
        table[441] = encodedStrings[332];
        table[442] = encodedStrings[648];
        table[443] = encodedStrings[606];
        table[444] = encodedStrings[85];
        table[445] = encodedStrings[563];
        table[446] = encodedStrings[687];
        table[447] = encodedStrings[443];
        table[448] = encodedStrings[619];
        table[449] = encodedStrings[717];
        table[452] = encodedStrings[696];
        table[453] = encodedStrings[622];
        table[454] = encodedStrings[470];
        table[455] = encodedStrings[20];
        table[458] = encodedStrings[317];
        table[459] = encodedStrings[628];
        table[462] = encodedStrings[256];
        table[463] = encodedStrings[544];
        table[464] = encodedStrings[188];
        table[465] = encodedStrings[473];
        table[470] = encodedStrings[115];
        table[471] = encodedStrings[333];
        table[474] = encodedStrings[27];
        table[475] = encodedStrings[329];
        table[480] = encodedStrings[321];
        table[481] = encodedStrings[504];
        table[482] = encodedStrings[596];
        table[483] = encodedStrings[293];
        table[484] = encodedStrings[248];
        table[485] = encodedStrings[572];
        table[486] = encodedStrings[384];
        table[487] = encodedStrings[10];
        table[488] = encodedStrings[557];
        table[489] = encodedStrings[677];
        table[490] = encodedStrings[117];
        table[491] = encodedStrings[414];
        table[492] = encodedStrings[301];
        table[493] = encodedStrings[247];
        table[494] = encodedStrings[607];
        table[495] = encodedStrings[373];
        table[498] = encodedStrings[271];
        table[499] = encodedStrings[697];
        table[500] = encodedStrings[665];
        table[501] = encodedStrings[529];
        table[504] = encodedStrings[157];
        table[505] = encodedStrings[41];
        table[506] = encodedStrings[590];
        table[507] = encodedStrings[671];
        table[510] = encodedStrings[82];
        table[511] = encodedStrings[224];
        table[512] = encodedStrings[471];
        table[513] = encodedStrings[490];
        table[514] = encodedStrings[253];
        table[515] = encodedStrings[151];
        table[516] = encodedStrings[630];
        table[517] = encodedStrings[213];
        table[518] = encodedStrings[127];
        table[519] = encodedStrings[274];
        table[522] = encodedStrings[257];
        table[523] = encodedStrings[94];
        table[526] = encodedStrings[693];
        table[527] = encodedStrings[486];
        table[528] = encodedStrings[272];
        table[529] = encodedStrings[162];
        table[530] = encodedStrings[49];
        table[531] = encodedStrings[523];
        table[532] = encodedStrings[62];
        table[533] = encodedStrings[447];
        table[534] = encodedStrings[100];
        table[535] = encodedStrings[675];
        table[540] = encodedStrings[542];
        table[541] = encodedStrings[101];
        table[542] = encodedStrings[81];
        table[543] = encodedStrings[167];
        table[544] = encodedStrings[55];
        table[545] = encodedStrings[287];
        table[548] = encodedStrings[336];
        table[549] = encodedStrings[511];
        table[550] = encodedStrings[524];
        table[551] = encodedStrings[493];
        table[552] = encodedStrings[487];
        table[553] = encodedStrings[133];
        table[554] = encodedStrings[144];
        table[555] = encodedStrings[96];
        table[558] = encodedStrings[194];
        table[559] = encodedStrings[445];
        table[566] = encodedStrings[170];
        table[567] = encodedStrings[422];
        table[568] = encodedStrings[449];
        table[569] = encodedStrings[202];
        table[572] = encodedStrings[26];
        table[573] = encodedStrings[103];
        table[574] = encodedStrings[69];
        table[575] = encodedStrings[197];
        table[580] = encodedStrings[494];
        table[581] = encodedStrings[183];
        table[584] = encodedStrings[314];
        table[585] = encodedStrings[519];
        table[590] = encodedStrings[12];
        table[591] = encodedStrings[661];
        table[598] = encodedStrings[457];
        table[599] = encodedStrings[369];
        table[602] = encodedStrings[11];
        table[603] = encodedStrings[171];
        table[604] = encodedStrings[584];
        table[605] = encodedStrings[550];
        table[606] = encodedStrings[93];
        table[607] = encodedStrings[721];
        table[614] = encodedStrings[649];
        table[615] = encodedStrings[592];
        table[616] = encodedStrings[712];
        table[617] = encodedStrings[249];
        table[618] = encodedStrings[33];
        table[619] = encodedStrings[166];
        table[622] = encodedStrings[268];
        table[623] = encodedStrings[260];
        table[624] = encodedStrings[387];
        table[625] = encodedStrings[685];
        table[626] = encodedStrings[652];
        table[627] = encodedStrings[105];
        table[630] = encodedStrings[371];
        table[631] = encodedStrings[238];
        table[632] = encodedStrings[237];
        table[633] = encodedStrings[507];
        table[636] = encodedStrings[7];
        table[637] = encodedStrings[53];
        table[638] = encodedStrings[403];
        table[639] = encodedStrings[578];
        table[642] = encodedStrings[509];
        table[643] = encodedStrings[667];
        table[650] = encodedStrings[214];
        table[651] = encodedStrings[703];
        table[652] = encodedStrings[189];
        table[653] = encodedStrings[583];
        table[656] = encodedStrings[259];
        table[657] = encodedStrings[576];
        table[662] = encodedStrings[216];
        table[663] = encodedStrings[218];
        table[664] = encodedStrings[438];
        table[665] = encodedStrings[110];
        table[666] = encodedStrings[226];
        table[667] = encodedStrings[206];
        table[672] = encodedStrings[496];
        table[673] = encodedStrings[90];
        table[674] = encodedStrings[480];
        table[675] = encodedStrings[124];
        table[678] = encodedStrings[102];
        table[679] = encodedStrings[176];
        table[686] = encodedStrings[427];
        table[687] = encodedStrings[701];
        table[688] = encodedStrings[603];
        table[689] = encodedStrings[586];
        table[700] = encodedStrings[642];
        table[701] = new String[] {encodedStrings[537],};
        table[702] = encodedStrings[720];
        table[703] = encodedStrings[239];
        table[704] = encodedStrings[385];
        table[705] = encodedStrings[275];
        table[718] = encodedStrings[280];
        table[719] = encodedStrings[207];
        table[728] = encodedStrings[262];
        table[729] = encodedStrings[181];
        table[732] = encodedStrings[263];
        table[733] = encodedStrings[250];
        table[734] = encodedStrings[203];
        table[735] = encodedStrings[67];
        table[736] = encodedStrings[545];
        table[737] = encodedStrings[154];
        table[742] = encodedStrings[613];
        table[743] = encodedStrings[186];
        table[744] = encodedStrings[475];
        table[745] = encodedStrings[454];
        table[748] = encodedStrings[343];
        table[749] = encodedStrings[294];
        table[750] = encodedStrings[653];
        table[751] = encodedStrings[284];
        table[754] = encodedStrings[502];
        table[755] = encodedStrings[161];
        table[756] = encodedStrings[660];
        table[757] = encodedStrings[230];
        table[764] = encodedStrings[221];
        table[765] = encodedStrings[254];
        table[766] = encodedStrings[482];
        table[767] = encodedStrings[407];
        table[772] = encodedStrings[4];
        table[773] = encodedStrings[87];
        table[776] = encodedStrings[581];
        table[777] = encodedStrings[415];
        table[778] = encodedStrings[241];
        table[779] = encodedStrings[664];
        table[780] = encodedStrings[340];
        table[781] = encodedStrings[231];
        table[784] = encodedStrings[455];
        table[785] = encodedStrings[112];
        table[794] = encodedStrings[715];
        table[795] = encodedStrings[341];
        table[796] = encodedStrings[647];
        table[797] = encodedStrings[559];
        table[798] = encodedStrings[479];
        table[799] = encodedStrings[495];
        table[802] = encodedStrings[564];
        table[803] = encodedStrings[119];
        table[804] = encodedStrings[467];
        table[805] = encodedStrings[429];
        table[806] = encodedStrings[354];
        table[807] = encodedStrings[334];
        table[808] = encodedStrings[152];
        table[809] = encodedStrings[135];
        table[814] = encodedStrings[116];
        table[815] = encodedStrings[365];
        table[816] = encodedStrings[99];
        table[817] = encodedStrings[303];
        table[820] = encodedStrings[210];
        table[821] = encodedStrings[21];
        table[822] = encodedStrings[111];
        table[823] = encodedStrings[610];
        table[832] = encodedStrings[420];
        table[833] = encodedStrings[168];
        table[836] = encodedStrings[505];
        table[837] = encodedStrings[361];
        table[840] = encodedStrings[352];
        table[841] = encodedStrings[593];
        table[842] = encodedStrings[488];
        table[843] = encodedStrings[431];
        table[844] = encodedStrings[655];
        table[845] = encodedStrings[148];
        table[846] = encodedStrings[327];
        table[847] = encodedStrings[533];
        table[852] = encodedStrings[291];
        table[853] = encodedStrings[391];
        table[854] = encodedStrings[276];
        table[855] = encodedStrings[641];
        table[858] = encodedStrings[620];
        table[859] = encodedStrings[227];
        table[860] = encodedStrings[289];
        table[861] = encodedStrings[531];
        table[864] = encodedStrings[51];
        table[865] = encodedStrings[527];
        table[868] = encodedStrings[424];
        table[869] = encodedStrings[689];
        table[876] = encodedStrings[631];
        table[877] = encodedStrings[359];
        table[878] = encodedStrings[650];
        table[879] = encodedStrings[15];
        table[880] = encodedStrings[536];
        table[881] = encodedStrings[569];
        table[890] = encodedStrings[623];
        table[891] = encodedStrings[719];
        table[892] = encodedStrings[708];
        table[893] = encodedStrings[515];
        table[906] = encodedStrings[173];
        table[907] = encodedStrings[657];
        table[908] = encodedStrings[417];
        table[909] = encodedStrings[560];
        table[914] = encodedStrings[577];
        table[915] = encodedStrings[444];
        table[916] = encodedStrings[319];
        table[917] = encodedStrings[654];
        table[920] = encodedStrings[501];
        table[921] = encodedStrings[244];
        table[922] = encodedStrings[282];
        table[923] = encodedStrings[279];
        table[924] = encodedStrings[376];
        table[925] = encodedStrings[131];
        table[928] = encodedStrings[295];
        table[929] = encodedStrings[326];
        table[930] = encodedStrings[177];
        table[931] = encodedStrings[251];
        table[932] = encodedStrings[24];
        table[933] = encodedStrings[204];
        table[934] = encodedStrings[484];
        table[935] = encodedStrings[597];
        table[936] = encodedStrings[77];
        table[937] = encodedStrings[383];
        table[940] = encodedStrings[72];
        table[941] = encodedStrings[388];
        table[942] = encodedStrings[710];
        table[943] = encodedStrings[460];
        table[948] = encodedStrings[698];
        table[949] = encodedStrings[141];
        table[950] = encodedStrings[525];
        // This value reuses pool entry 495, also stored at table[799], so two different keys
        // return the same text.
        table[951] = encodedStrings[495];
        table[960] = encodedStrings[357];
        table[961] = encodedStrings[17];
        table[972] = encodedStrings[439];
        table[973] = encodedStrings[707];
        table[982] = encodedStrings[672];
        table[983] = encodedStrings[644];
        table[988] = encodedStrings[309];
        table[989] = encodedStrings[342];
        table[990] = encodedStrings[337];
        table[991] = encodedStrings[351];
        table[998] = encodedStrings[179];
        table[999] = encodedStrings[549];
        table[1002] = encodedStrings[670];
        table[1003] = encodedStrings[476];
        table[1006] = encodedStrings[174];
        table[1007] = encodedStrings[136];
        table[1010] = encodedStrings[61];
        table[1011] = encodedStrings[56];
        table[1014] = encodedStrings[1];
        table[1015] = encodedStrings[669];
        table[1016] = encodedStrings[575];
        table[1017] = encodedStrings[46];
        table[1018] = encodedStrings[88];
        table[1019] = encodedStrings[718];
        table[1020] = encodedStrings[413];
        table[1021] = encodedStrings[125];
        table[1024] = encodedStrings[121];
        table[1025] = encodedStrings[307];
        table[1026] = encodedStrings[453];
        table[1027] = encodedStrings[40];
        table[1028] = encodedStrings[211];
        table[1029] = encodedStrings[134];
        table[1038] = encodedStrings[255];
        table[1039] = encodedStrings[477];
        table[1042] = encodedStrings[645];
        table[1043] = encodedStrings[355];
        table[1052] = encodedStrings[530];
        table[1053] = encodedStrings[396];
        table[1056] = encodedStrings[446];
        table[1057] = encodedStrings[283];
        table[1058] = encodedStrings[462];
        table[1059] = encodedStrings[25];
        table[1060] = encodedStrings[448];
        table[1061] = encodedStrings[316];
        table[1062] = encodedStrings[432];
        table[1063] = encodedStrings[89];
        table[1064] = encodedStrings[378];
        table[1065] = encodedStrings[187];
        table[1068] = encodedStrings[322];
        table[1069] = encodedStrings[297];
        table[1070] = encodedStrings[464];
        table[1071] = encodedStrings[277];
        table[1072] = encodedStrings[662];
        table[1073] = encodedStrings[591];
        table[1082] = encodedStrings[128];
        table[1083] = encodedStrings[510];
        table[1086] = encodedStrings[433];
        table[1087] = encodedStrings[292];
        table[1088] = encodedStrings[126];
        table[1089] = encodedStrings[169];
        table[1090] = encodedStrings[393];
        table[1091] = encodedStrings[348];
        table[1092] = encodedStrings[107];
        table[1093] = new String[] {encodedStrings[681],};
        table[1100] = encodedStrings[258];
        table[1101] = encodedStrings[155];
        table[1104] = encodedStrings[440];
        table[1105] = encodedStrings[634];
        table[1106] = encodedStrings[589];
        table[1107] = encodedStrings[265];
        table[1108] = encodedStrings[296];
        table[1109] = encodedStrings[130];
        table[1116] = encodedStrings[618];
        table[1117] = encodedStrings[512];
        table[1120] = encodedStrings[29];
        table[1121] = encodedStrings[266];
        table[1122] = encodedStrings[600];
        table[1123] = encodedStrings[328];
        table[1124] = encodedStrings[22];
        table[1125] = encodedStrings[318];
        table[1132] = encodedStrings[338];
        table[1133] = encodedStrings[458];
        table[1136] = encodedStrings[122];
        table[1137] = encodedStrings[418];
        table[1138] = encodedStrings[694];
        table[1139] = encodedStrings[556];
        table[1140] = encodedStrings[554];
        table[1141] = encodedStrings[570];
        table[1142] = encodedStrings[74];
        table[1143] = encodedStrings[408];
        table[1150] = encodedStrings[91];
        table[1151] = encodedStrings[520];
        table[1152] = encodedStrings[704];
        table[1153] = encodedStrings[608];
        table[1164] = encodedStrings[243];
        table[1165] = encodedStrings[508];
        table[1166] = encodedStrings[513];
        table[1167] = encodedStrings[679];
        table[1168] = encodedStrings[637];
        table[1169] = encodedStrings[377];
        table[1170] = encodedStrings[617];
        table[1171] = encodedStrings[428];
        table[1172] = encodedStrings[13];
        table[1173] = encodedStrings[709];
        table[1176] = encodedStrings[137];
        table[1177] = encodedStrings[690];
        table[1178] = encodedStrings[678];
        table[1179] = encodedStrings[36];
        table[1180] = encodedStrings[190];
        table[1181] = encodedStrings[232];
        table[1182] = encodedStrings[159];
        table[1183] = encodedStrings[305];
        table[1186] = encodedStrings[702];
        table[1187] = encodedStrings[602];
        table[1188] = encodedStrings[34];
        table[1189] = new String[] {encodedStrings[44],};
        table[1192] = encodedStrings[120];
        table[1193] = encodedStrings[323];
        table[1196] = encodedStrings[419];
        table[1197] = encodedStrings[534];
        table[1198] = encodedStrings[47];
        table[1199] = encodedStrings[149];
        table[1200] = encodedStrings[163];
        table[1201] = encodedStrings[109];
        table[1204] = encodedStrings[347];
        table[1205] = encodedStrings[472];
        table[1208] = encodedStrings[686];
        table[1209] = encodedStrings[330];
        table[1210] = encodedStrings[539];
        table[1211] = encodedStrings[528];
        table[1212] = encodedStrings[80];
        table[1213] = encodedStrings[233];
        table[1214] = encodedStrings[123];
        table[1215] = encodedStrings[680];
        table[1216] = encodedStrings[401];
        table[1217] = encodedStrings[106];
        table[1218] = encodedStrings[574];
        table[1219] = encodedStrings[335];
        table[1222] = encodedStrings[398];
        table[1223] = encodedStrings[406];
        table[1226] = encodedStrings[691];
        table[1227] = encodedStrings[5];
        table[1228] = encodedStrings[32];
        table[1229] = encodedStrings[411];
        table[1238] = encodedStrings[364];
        table[1239] = encodedStrings[246];
        table[1240] = encodedStrings[132];
        table[1241] = encodedStrings[198];
        table[1244] = encodedStrings[594];
        table[1245] = encodedStrings[705];
        table[1246] = encodedStrings[360];
        table[1247] = new String[] {encodedStrings[374],};
        table[1250] = encodedStrings[543];
        table[1251] = encodedStrings[466];
        table[1256] = encodedStrings[18];
        table[1257] = encodedStrings[346];
        table[1262] = encodedStrings[410];
        table[1263] = encodedStrings[639];
        table[1286] = encodedStrings[547];
        table[1287] = encodedStrings[196];
        table[1290] = encodedStrings[71];
        table[1291] = encodedStrings[416];
        table[1296] = encodedStrings[426];
        table[1297] = encodedStrings[140];
        table[1300] = encodedStrings[582];
        table[1301] = encodedStrings[699];
        table[1302] = encodedStrings[349];
        table[1303] = encodedStrings[31];
        table[1310] = encodedStrings[412];
        table[1311] = encodedStrings[423];
        table[1312] = encodedStrings[463];
        table[1313] = encodedStrings[363];
        table[1314] = encodedStrings[0];
        table[1315] = encodedStrings[551];
        table[1318] = encodedStrings[692];
        table[1319] = encodedStrings[399];
        table[1326] = encodedStrings[164];
        table[1327] = encodedStrings[58];
        table[1328] = encodedStrings[587];
        table[1329] = encodedStrings[242];
        table[1330] = encodedStrings[65];
        table[1331] = encodedStrings[435];
        table[1332] = encodedStrings[716];
        table[1333] = encodedStrings[585];
        table[1342] = encodedStrings[362];
        table[1343] = encodedStrings[78];
        table[1344] = encodedStrings[264];
        table[1345] = encodedStrings[478];
        table[1350] = encodedStrings[30];
        table[1351] = encodedStrings[548];
        table[1352] = encodedStrings[228];
        table[1353] = encodedStrings[638];
        table[1354] = encodedStrings[633];
        table[1355] = encodedStrings[205];
        table[1356] = encodedStrings[208];
        table[1357] = encodedStrings[281];
        table[1362] = encodedStrings[192];
        table[1363] = encodedStrings[397];
        table[1364] = encodedStrings[37];
        table[1365] = encodedStrings[38];
    }

    /**
     * Builds a new array on every call, so a caller that changes it affects neither other callers
     * nor the pool. The eight entries are read from the decoded pool in the order written, so the
     * pool must be filled first, which class initialization ensures.
     */
    public static final String[] get_msgid_plural_table() {
        return new String[] { encodedStrings[165], encodedStrings[598], encodedStrings[311], encodedStrings[468], encodedStrings[498], encodedStrings[555], encodedStrings[261], encodedStrings[629] };
    }

    /**
     * Returns the value stored right after the matching key, or null as soon as the probe sequence
     * reaches an empty key slot. Keys match by equals, not identity. A null key throws
     * NullPointerException from hashCode.
     */
    public Object lookup(String key) {
        // ANDing with 2147483647 clears only the sign bit. A hashCode of -1 becomes 2147483647,
        // and Integer.MIN_VALUE becomes 0.
        int hash = key.hashCode() & 2147483647;
        // The table holds 689 key/value pairs, with keys at even indices and values right after them,
        // so the slot is doubled. The mask keeps the hash non-negative.
        int slot = hash % 689 << 1;
        // Worked example: a hash of 1000 gives 1000 % 689 = 311, doubled to slot 622. The key is
        // compared with table[622], and on a match the value comes from table[623].
        Object entry = table[slot];
        if (entry == null) {
            return null;
        } else if (key.equals(entry)) {
            return table[slot + 1];
        } else {
            // Double hashing: probe with a fixed step until the key or an empty slot is found
            int step = (hash % 687) + 1 << 1;

            // step is (hash % 687 + 1) doubled, an even number from 2 to 1374, so probes land only
            // on key slots and never stay in place. For hash 1000, 313 + 1 = 314 doubles to 628,
            // so after slot 622 the probes visit 1250, then 1250 + 628 - 1378 = 500.
            do {
                slot += step;
                // A single subtraction is enough: the highest key slot is 1376 and the largest
                // step is 1374, so the sum is at most 2750, below 2 * 1378.
                if (slot >= 1378) {
                    slot -= 1378;
                }

                entry = table[slot];
                // An empty key slot means this key is not in the table. null goes back to
                // handleGetObject, which lets ResourceBundle try the parent.
                if (entry == null) {
                    return null;
                }
            } while (!key.equals(entry));

            // The loop exits only on an equal key, so slot is that key's even index and slot + 1
            // is its value.
            return table[slot + 1];
        }
    }

    /**
     * Returns null when the key is absent, which makes ResourceBundle.getObject try the parent
     * bundle and throw MissingResourceException only if none has the key. Plain String values are
     * returned as stored.
     */
    public Object handleGetObject(String key) throws MissingResourceException {
        Object found = this.lookup(key);
        // Plural entries are stored as String[], and only the first form is returned here.
        return (found != null && found instanceof String[] foundStrs) ? foundStrs[0] : found;
    }

    /**
     * Yields only the keys of this bundle's own table, in ascending slot order, which depends on
     * the hashes and not on alphabetical order. Each call returns an enumeration with its own
     * position, so two enumerations never interfere.
     */
    public Enumeration getKeys() {
        return new Enumeration() {
            // Always rests on the even index of the next key to return, or on 1378 once every key
            // has been returned.
            private int idx;

            {
                String check = Messages_zh_CN.XmlUtilExa();
                // The loop below skips empty key slots two at a time, so the first nextElement
                // returns the key with the lowest index.
                this.idx = 0;

                while(this.idx < 1378 && Messages_ja.table[this.idx] == null) {
                    this.idx += 2;
                    if (check == null) {
                        continue;
                    }
                }

            }

            // True while idx points at a key. It is false after the last key, and false from the
            // start if no key slot is filled.
            public boolean hasMoreElements() {
                return this.idx < 1378;
            }

            // Calling this after hasMoreElements has returned false reads table[1378] and throws
            // ArrayIndexOutOfBoundsException.
            public Object nextElement() {
                // Keys sit only at even indices. Skipping empty slots leaves idx at the next key or at
                // 1378.
                Object key = Messages_ja.table[this.idx];

                do {
                    this.idx += 2;
                } while(this.idx < 1378 && Messages_ja.table[this.idx] == null);

                return key;
            }
        };
    }

    /**
     * Returns form index 0 for every n, including zero, negative numbers and values beyond int
     * range, so any plural lookup selects the first form.
     */
    public static long pluralEval(long n) {
        return 0L;
    }

    /**
     * Returns the parent set through setParent, or null when none was set. ResourceBundle's own
     * fallback reads the same field.
     */
    public ResourceBundle getParent() {
        return this.parent;
    }

    /**
     * Converts a pool substring into a new char array that decodeString may overwrite. Inputs of
     * two or more chars come back unchanged apart from the copy.
     */
    private static char[] prepareKey(String text) {
        char[] chars = text.toCharArray();
        // A one-character input has its char XORed. An empty input throws
        // ArrayIndexOutOfBoundsException.
        if (chars.length < 2) {
            chars[0] = (char)(chars[0] ^ 6);
        }

        return chars;
    }

    /**
     * XORs each char with key ^ mask, where mask cycles through seven values by position, and
     * returns the interned result. Since XOR undoes itself, the same key applied to the output
     * would give back the input. Example: at index 9, 9 % 7 = 2 selects mask 73, and with key 14
     * the char is XORed with 14 ^ 73 = 71.
     */
    private static String decodeString(int key, char[] text) {
        for(int index = 0; index < text.length; index++) {
            char current = text[index];
            int mask;
            // Positions 0 to 5 each have their own mask, and the default branch handles position
            // 6, completing the cycle of seven.
            switch (index % 7) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 53;
                    break;
                case 4:
                    mask = 124;
                    break;
                case 5:
                    mask = 120;
                    break;
                default:
                    mask = 6;
                    break;
            }

            // The mask repeats every 7 characters. The array is overwritten in place.
            text[index] = (char)(current ^ (key ^ mask));
        }

        // The String constructor copies the array, so the overwritten buffer is not shared. intern
        // makes equal decoded strings share one instance.
        return (new String(text)).intern();
    }
}
