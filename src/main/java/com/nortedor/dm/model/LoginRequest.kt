/*
 * Login body with an identity and a password, both required and non-null.
 */
package com.nortedor.dm.model

data class LoginRequest (
    var identity : String,
    var password : String
)
