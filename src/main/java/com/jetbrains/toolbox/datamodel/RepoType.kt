/*
 * Plain, non-serializable enumeration whose only repository type is Space.
 */
package com.jetbrains.toolbox.datamodel

enum class RepoType {
    Space
}
