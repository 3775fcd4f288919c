/*
 * Plain data holder for a language's code, name and native name.
 */
package com.mirolin.shortdrama.viewmodels

data class Language(
    val code: String,
    val name: String,
    val nativeName: String
)
