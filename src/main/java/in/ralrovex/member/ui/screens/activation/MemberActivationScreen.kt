/*
 * Renders a three-step member activation flow: a top bar with a back action, a row of step
 * indicators, a card whose body comes from MemberActivationCardContent, and a button that returns
 * to login. State comes from MemberActivationViewModel.uiState, which is collected as Compose
 * state, so each new state recomposes the screen. The current step enum is mapped to a number from
 * 1 to 3, and each StepIndicator compares that number with its own index to choose its colours.
 * Both back controls call onBackToLogin, and onActivationComplete is handed on to the card
 * content.
 */
package `in`.ralrovex.member.ui.screens.activation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import `in`.ralrovex.member.ui.theme.borderSubtle
import `in`.ralrovex.member.ui.theme.cardBackground
import `in`.ralrovex.member.ui.theme.goldPrimary
import `in`.ralrovex.member.ui.theme.ivoryBackground
import `in`.ralrovex.member.ui.theme.navyDark
import `in`.ralrovex.member.ui.theme.textSecondary

/**
 * The default viewModel() argument scopes the view model to the nearest ViewModelStoreOwner, so it
 * outlives recomposition, while callers such as previews or tests can pass their own.
 */
@Composable
fun MemberActivationScreen(
    onActivationComplete: () -> Unit,
    onBackToLogin: () -> Unit,
    viewModel: MemberActivationViewModel = viewModel()
) {
    // The no-argument collectAsState reads a StateFlow, and the delegated read subscribes this
    // composable to it, so every new uiState triggers recomposition.
    val uiState by viewModel.uiState.collectAsState()
    // Remembered so the scroll position survives recomposition, which lets the column scroll when
    // the card is taller than the screen.
    val scrollState = rememberScrollState()

    Scaffold(
        containerColor = ivoryBackground,
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shares onBackToLogin with the text button below, so the two exits behave the
                // same.
                IconButton(onClick = onBackToLogin) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Back",
                        tint = navyDark
                    )
                }
                Text(
                    text = "First-Time Member Activation",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = navyDark,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(scrollState)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Progress Step Indicators
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The step maps to ENTER_ID 1, ENTER_OTP 2, and SET_PASSWORD or COMPLETE 3, so
                // after completion the Password step stays active. Because this when is used as an
                // expression with no else, a new enum value will not compile until it is mapped.
                // The three copies in this row must stay identical.
                StepIndicator(1, when (uiState.step) {
                    MemberActivationStep.ENTER_ID -> 1
                    MemberActivationStep.ENTER_OTP -> 2
                    MemberActivationStep.SET_PASSWORD, MemberActivationStep.COMPLETE -> 3
                }, "Member ID")
                HorizontalDivider(modifier = Modifier.width(36.dp), color = borderSubtle)
                StepIndicator(2, when (uiState.step) {
                    MemberActivationStep.ENTER_ID -> 1
                    MemberActivationStep.ENTER_OTP -> 2
                    MemberActivationStep.SET_PASSWORD, MemberActivationStep.COMPLETE -> 3
                }, "OTP")
                HorizontalDivider(modifier = Modifier.width(36.dp), color = borderSubtle)
                StepIndicator(3, when (uiState.step) {
                    MemberActivationStep.ENTER_ID -> 1
                    MemberActivationStep.ENTER_OTP -> 2
                    MemberActivationStep.SET_PASSWORD, MemberActivationStep.COMPLETE -> 3
                }, "Password")
            }

            Spacer(modifier = Modifier.height(28.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = cardBackground),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(modifier = Modifier.padding(24.dp)) {
                    // Builds a new MemberActivationCardContent on every recomposition of this
                    // block. It gets the view model, the completion callback, and a second
                    // collected state of the same flow, and calls its Content() inside the card's
                    // column.
                    with(MemberActivationCardContent(viewModel, onActivationComplete, viewModel.uiState.collectAsState())) { Content() }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Offers a text exit alongside the top-bar icon, with the same callback.
            TextButton(onClick = onBackToLogin) {
                Text(
                    text = "Return to Member Login",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = navyDark,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    }
}

/**
 * Draws one numbered circle and its label. With currentStep 2, index 1 is gold with a white
 * number, index 2 is navy with a white number and a bold label, and index 3 has a subtle border
 * colour with a secondary-colour number.
 */
@Composable
private fun StepIndicator(index: Int, currentStep: Int, label: String) {
    val isActive = currentStep == index
    // Uses >= so the active step also counts as completed, which is why the circle colour tests
    // isActive first.
    val isCompleted = currentStep >= index

    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(
                    color = if (isActive) navyDark else if (isCompleted) goldPrimary else borderSubtle
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = index.toString(),
                color = if (isCompleted) Color.White else textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall.copy(
                color = if (isActive) navyDark else textSecondary,
                fontSize = 11.sp,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
            )
        )
    }
}
