package `in`.ralrovex.member.ui.theme

// The component files name three brand colours with a capital; a file of their own keeps the JVM
// getters apart from those in Color.kt.
val NavyDark = navyDark
val IvoryBackground = ivoryBackground
val TextSecondary = textSecondary
