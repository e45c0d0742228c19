/*
 * Models read/write/execute permission sets and decodes three-digit permission codes into a set
 * for each role. A set's code is the sum of its bits (read 4, write 2, execute 1). forRole takes
 * the hundreds, tens or units digit, and fromCode maps that digit back to a set.
 */
package com.melvonix.firmament.permissions

enum class Permissions(private val set: Set<Permission>) {
    RWX(setOf(Permission.READ, Permission.WRITE, Permission.EXECUTE)),
    RW_(setOf(Permission.READ, Permission.WRITE)),
    R_X(setOf(Permission.READ, Permission.EXECUTE)),
    R__(setOf(Permission.READ)),
    __X(setOf(Permission.EXECUTE)),
    NONE(emptySet());

    /**
     * For example, RW_ gives 4+2=6 and NONE gives 0.
     */
    val code: Int
        get() = set.sumOf { it.rawValue }

    val canRead: Boolean
        get() = set.contains(Permission.READ)

    val canWrite: Boolean
        get() = set.contains(Permission.WRITE)

    val canExecute: Boolean
        get() = set.contains(Permission.EXECUTE)

    companion object {
        fun forRole(role: Role, code: Int): Permissions {
            return when (role) {
                Role.OWNER -> {
                    // For code 754: owner gets 7 (RWX), group gets 5 (R_X) and others get 4 (R__).
                    fromCode(code / 100)
                }
                Role.GROUP -> {
                    fromCode((code % 100) / 10)
                }
                Role.OTHERS -> {
                    fromCode(code % 10)
                }
            }
        }

        fun fromCode(code: Int): Permissions {
            return when (code) {
                7 -> RWX
                6 -> RW_
                5 -> R_X
                4 -> R__
                // Digits 2 and 3, and anything above 7, have no entry here and fall to NONE.
                1 -> __X
                else -> NONE
            }
        }
    }

    enum class Role {
        OWNER,
        GROUP,
        OTHERS
    }

    enum class Permission(val rawValue: Int) {
        READ(4),
        WRITE(2),
        EXECUTE(1)
    }

    object ReadException : Exception("No read permission on object")
    object WriteException : Exception("No write permission on object")
    object ExecuteException : Exception("No execute permission on object")
}
