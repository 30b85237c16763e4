package com.calleno.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calleno.app.R
import com.calleno.app.ui.theme.DeepBlue
import com.calleno.app.ui.theme.SignalGreen

class NavItem(val section: MainSection, val icon: Int, val label: String)

/** One bottom-bar entry per section, in enum order. */
val NavItems = listOf(
    NavItem(MainSection.INBOX, R.drawable.nav_inbox, "Inbox"),
    NavItem(MainSection.WHATSAPP, R.drawable.nav_whatsapp, "WhatsApp"),
    NavItem(MainSection.PLAN, R.drawable.nav_plan, "Plan"),
    NavItem(MainSection.ACCOUNT, R.drawable.nav_account, "Account"),
)

@Composable
fun Avatar(initials: String, modifier: Modifier = Modifier, online: Boolean = false) {
    // A size given by the caller wins over the default below.
    Box(modifier.size(46.dp)) {
        Box(Modifier.matchParentSize().background(DeepBlue, CircleShape), contentAlignment = Alignment.Center) {
            Text(initials, color = Color.White, fontWeight = FontWeight.Bold)
        }
        if (online) {
            Box(Modifier.align(Alignment.BottomEnd).size(12.dp).background(SignalGreen, CircleShape).border(2.dp, Color.White, CircleShape))
        }
    }
}

@Composable
fun StatusPill(text: String, active: Boolean) {
    Text(
        text,
        Modifier.background(if (active) SignalGreen else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (active) DeepBlue else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
fun SettingRow(icon: ImageVector, title: String, subtitle: String, modifier: Modifier = Modifier, trailing: @Composable () -> Unit) {
    Row(modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = DeepBlue)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        trailing()
    }
}

fun openWebPage(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
