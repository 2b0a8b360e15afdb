package `in`.ralrovex.member.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import `in`.ralrovex.member.ui.screens.care.CareScreen
import `in`.ralrovex.member.ui.screens.documents.DocumentsScreen
import `in`.ralrovex.member.ui.screens.renew.RenewScreen

/**
 * Composable singletons for lambdas in Navigation setup
 */
object ComposableSingletons {
    /**
     * Lambda for Care screen composable
     */
    internal val careScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = 
        { CareScreen() }
    
    /**
     * Lambda for Documents screen composable
     */
    internal val documentsScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = 
        { DocumentsScreen() }
    
    /**
     * Lambda for Renew screen composable
     */
    internal val renewScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = 
        { RenewScreen() }
}
