/*
 * Holds one `APIFieldErrors` value, nesting those field errors under `user`.
 */
package fr.synonia.auth.network.model

data class APIUserFieldErrors(val user: APIFieldErrors)
