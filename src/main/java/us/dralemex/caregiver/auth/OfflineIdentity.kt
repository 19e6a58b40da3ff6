package us.dralemex.caregiver.auth

/**
 * Resolve a typed offline identifier to a vault entry: first a username
 * match, then an email match (both trimmed and case-insensitive). An email
 * shared by more than one entry is ambiguous and resolves to null.
 */
fun <T> findOfflineIdentity(
    users: List<T>,
    identifier: String,
    username: (T) -> String,
    email: (T) -> String,
): T? {
    val key = identifier.trim().lowercase()
    if (key.isEmpty()) return null
    // A username match wins even if another entry's email equals the same text.
    users.firstOrNull { username(it).trim().lowercase() == key }?.let { return it }
    val byEmail = users.filter { email(it).trim().lowercase() == key }
    // Null when no entry or several entries match.
    return byEmail.singleOrNull()
}
