/*
 * Marks whether a chat message came from the user or the bot.
 */
package com.example.skinscopeai.chat

enum class Author { USER, BOT }
