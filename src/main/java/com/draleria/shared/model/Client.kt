/*
 * Holds a client's contact and address details; every field has a default, so the class can be
 * built without arguments.
 */
package com.draleria.shared.model

data class Client(
    val id: String = "",
    val name: String = "",
    val phone: String = "",
    val address: String = "",
    val postalCode: String = "",
    val city: String = "",
    val notes: String = "",
    val email: String = "",
)
