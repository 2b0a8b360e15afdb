/*
 * An Exception subclass that only passes its message to the base class.
 */
package `in`.ralrovex.member.data.repository

class AccountNotActivatedException(message: String) : Exception(message)
