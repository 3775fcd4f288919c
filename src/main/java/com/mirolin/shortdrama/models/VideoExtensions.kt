/*
 * Extensions that get the current language from LanguageManager for the given Context and pass it
 * to the Video or Category display getter for a title or description.
 */
package com.mirolin.shortdrama.models

import android.content.Context
import com.mirolin.shortdrama.utils.LanguageManager

/**
 * Video实体类的扩展函数，用于获取本地化信息
 */

/**
 * 获取当前语言的本地化标题
 */
suspend fun Video.getLocalizedTitle(context: Context): String {
    val languageManager = LanguageManager.getInstance(context)
    // The language is looked up again on every call, so these extensions hold no language of their
    // own between calls.
    val currentLanguage = languageManager.getCurrentLanguage()
    return getDisplayTitle(currentLanguage)
}

/**
 * 获取当前语言的本地化描述
 */
suspend fun Video.getLocalizedDescription(context: Context): String {
    val languageManager = LanguageManager.getInstance(context)
    val currentLanguage = languageManager.getCurrentLanguage()
    return getDisplayDescription(currentLanguage)
}

/**
 * Category实体类的扩展函数，用于获取本地化信息
 */

/**
 * 获取当前语言的本地化标题
 */
suspend fun Category.getLocalizedTitle(context: Context): String {
    val languageManager = LanguageManager.getInstance(context)
    val currentLanguage = languageManager.getCurrentLanguage()
    return getDisplayTitle(currentLanguage)
}
