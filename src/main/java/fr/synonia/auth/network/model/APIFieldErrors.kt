package fr.synonia.auth.network.model

/** The field errors of an API answer: each field's name with its error messages. */
class APIFieldErrors : HashMap<String, List<String>>()
