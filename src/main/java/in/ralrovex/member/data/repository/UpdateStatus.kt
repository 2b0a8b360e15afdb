package `in`.ralrovex.member.data.repository

/**
 * Represents the lifecycle states of an application in-app update cycle.
 */
enum class UpdateStatus {
    /**
     * Declaration order fixes ordinals; reordering changes any ordinal-based comparison.
     */
    IDLE,
    CHECKING,
    UP_TO_DATE,
    UPDATE_AVAILABLE,
    DOWNLOADING,
    READY_TO_INSTALL,
    INSTALLING,
    ERROR
}
