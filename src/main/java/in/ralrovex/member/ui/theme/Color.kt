package `in`.ralrovex.member.ui.theme

import androidx.compose.ui.graphics.Color

// Brand colours; the same values stand in res/values/colors.xml under the R.color names.
val navyDark = Color(0xFF091329)
val navyLight = Color(0xFF24345C)
val goldPrimary = Color(0xFFC9A227)
val goldLight = Color(0xFFF3E3A6)
val ivoryBackground = Color(0xFFFAF7F0)
val cardBackground = Color(0xFFFFFFFF)
val borderSubtle = Color(0xFFE4DFD3)
val emeraldActive = Color(0xFF047857)
val emeraldBg = Color(0xFFECFDF5)
val sosRed = Color(0xFFDC2626)
val textPrimary = Color(0xFF1F2937)
val textSecondary = Color(0xFF5B6472)
