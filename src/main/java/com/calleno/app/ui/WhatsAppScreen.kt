/*
 * Renders a Compose screen for the WhatsApp connection, driven entirely by the whatsApp fields of
 * the AppUiState passed in. The connected flag is read again and again to switch card color, text,
 * icon tint and labels, and to decide whether the phone number and health metrics appear at all.
 * Both the first settings row and the bottom button pass the same context and
 * WebLinks.whatsAppSetup to openWebPage. HealthMetric and PageHeader are small layout helpers, and
 * HealthMetric assumes a dark background.
 */
package com.calleno.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calleno.app.AppUiState
import com.calleno.app.ui.theme.DeepBlue as deepBlue
import com.calleno.app.ui.theme.SignalGreen as signalGreen

@Composable
fun WhatsAppScreen(padding: PaddingValues, state: AppUiState) {
    // LocalContext.current is a composable read, so it has to happen here during composition. The
    // click lambdas below are not composable and can only use this captured value.
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PageHeader("WhatsApp", "Connect your business number")
        // When connected the container turns deepBlue, which is why the texts inside switch to
        // white when connected. If this color changed without them, the text would lose its
        // contrast.
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (state.whatsApp.connected) deepBlue else MaterialTheme.colorScheme.surface,
            ),
        ) {
            Column(
                Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(17.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.PhoneAndroid,
                        contentDescription = null,
                        Modifier.size(28.dp),
                        tint = if (state.whatsApp.connected) signalGreen else deepBlue,
                    )
                    Spacer(Modifier.size(12.dp))
                    // weight(1f) gives this text column all the row width left after the icon,
                    // spacer and pill. That keeps the StatusPill pushed to the right end however
                    // long the business name is.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(
                            if (state.whatsApp.connected) "WhatsApp is connected" else "WhatsApp needs setup",
                            color = if (state.whatsApp.connected) Color.White else MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                        )
                        // The business name is shown only when connected. Otherwise a fixed setup
                        // hint takes its place, so businessName is never displayed for an
                        // unconnected state.
                        Text(
                            if (state.whatsApp.connected) state.whatsApp.businessName else "Connect from CalleNo website",
                            color = if (state.whatsApp.connected) Color.White.copy(alpha = 0.7f) else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The label and the boolean are both derived from connected, so the pill's
                    // text and its second argument always agree.
                    StatusPill(if (state.whatsApp.connected) "Connected" else "Not ready", state.whatsApp.connected)
                }
                // The phone number and metrics exist only in the connected branch. In that branch
                // the card background is deepBlue, which the white-based colors here and in
                // HealthMetric rely on.
                if (state.whatsApp.connected) {
                    Text(
                        state.whatsApp.phone,
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                        HealthMetric("Health", state.whatsApp.health, signalGreen)
                        // The Channel value is a fixed string and does not come from state.
                        HealthMetric("Channel", "Cloud API", Color.White)
                    }
                }
            }
        }

        Text("Manage connection", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(verticalArrangement = Arrangement.Top) {
                // The clickable modifier goes in as the fourth argument, and the trailing lambda
                // supplies the row's end content. Only this row reacts to taps; the other two rows
                // get no modifier.
                SettingRow(
                    Icons.Default.Refresh,
                    if (state.whatsApp.connected) "Reconnect WhatsApp" else "Connect WhatsApp",
                    "Open secure WhatsApp setup",
                    Modifier.clickable { openWebPage(context, WebLinks.whatsAppSetup) },
                ) {
                    Icon(Icons.Default.OpenInBrowser, contentDescription = null)
                }
                HorizontalDivider()
                // Unlike the header card, this row shows state.whatsApp.health in signalGreen
                // whatever the connected value is.
                SettingRow(Icons.Default.Cloud, "Account health", "Messages, templates and delivery status") {
                    Text(
                        state.whatsApp.health,
                        color = signalGreen,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                HorizontalDivider()
                SettingRow(Icons.Default.Security, "Connection security", "Credentials stay on CalleNo servers") {
                    Icon(Icons.Default.CheckCircle, contentDescription = null, tint = signalGreen)
                }
            }
        }

        // Inside the full-height Column, a weighted Spacer takes all leftover vertical space. This
        // pins the button and footer text to the bottom of the screen, which only works while the
        // parent gives a bounded height.
        Spacer(Modifier.weight(1f))
        // The destination is the same as the Connect/Reconnect row, and only the label changes
        // with connected: "Connect on website" before connecting, "Open full WhatsApp setup"
        // after.
        Button(
            onClick = { openWebPage(context, WebLinks.whatsAppSetup) },
            Modifier.fillMaxWidth().height(53.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = deepBlue),
        ) {
            Text(
                if (state.whatsApp.connected) "Open full WhatsApp setup" else "Connect on website",
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.size(8.dp))
            Icon(Icons.Default.OpenInBrowser, contentDescription = null, Modifier.size(18.dp))
        }
        Text(
            "Advanced Meta configuration is handled securely on the website.",
            Modifier.padding(bottom = 8.dp).fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Shows a dimmed label over a bold value in the given color. The label's color is hard-coded as
 * white at 0.62 alpha, so this only reads well on a dark container such as the connected card.
 */
@Composable
private fun HealthMetric(label: String, value: String, color: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        Text(label, color = Color.White.copy(alpha = 0.62f), style = MaterialTheme.typography.labelSmall)
        Text(value, color = color, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
    }
}

/**
 * Stacks a large black-weight title over a subtitle in onSurfaceVariant, with fixed top and bottom
 * padding. It is public, so screens outside this one can share the same heading.
 */
@Composable
fun PageHeader(title: String, subtitle: String) {
    Column(
        Modifier.padding(top = 15.dp, bottom = 7.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
