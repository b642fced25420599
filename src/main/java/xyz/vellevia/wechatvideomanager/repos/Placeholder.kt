/*
 * Declares an empty class with no members or behavior.
 */
package xyz.vellevia.wechatvideomanager.repos

class Placeholder
