/*
 * Holds one assignment task as the server reports it, with its completion and EVV flags.
 */
package us.dralemex.caregiver.data

data class VisitTask(
    val assignmentId: Long,
    val taskId: Long?,
    val name: String,
    val description: String?,
    val category: String,
    val requiredForEvv: Boolean,
    val completedOnServer: Boolean,
) {
    /**
     * Prefers the id, so 7 gives "id:7"; a task without an id falls back to its name.
     */
    fun key(): String = taskId?.let { "id:$it" } ?: "name:$name"
}
