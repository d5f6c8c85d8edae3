package id.roomx.panel.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import id.roomx.panel.R

/** IBM Plex Sans, dibundel di res/font. */
val plexSans = FontFamily(
    Font(R.font.ibm_plex_sans_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_sans_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_sans_semibold, FontWeight.SemiBold),
    Font(R.font.ibm_plex_sans_bold, FontWeight.Bold),
)

/** Typography Material 3 bawaan, seluruhnya dalam plexSans. */
val panelTypography: Typography = Typography().let { t ->
    Typography(
        displayLarge = t.displayLarge.copy(fontFamily = plexSans),
        displayMedium = t.displayMedium.copy(fontFamily = plexSans),
        displaySmall = t.displaySmall.copy(fontFamily = plexSans),
        headlineLarge = t.headlineLarge.copy(fontFamily = plexSans),
        headlineMedium = t.headlineMedium.copy(fontFamily = plexSans),
        headlineSmall = t.headlineSmall.copy(fontFamily = plexSans),
        titleLarge = t.titleLarge.copy(fontFamily = plexSans),
        titleMedium = t.titleMedium.copy(fontFamily = plexSans),
        titleSmall = t.titleSmall.copy(fontFamily = plexSans),
        bodyLarge = t.bodyLarge.copy(fontFamily = plexSans),
        bodyMedium = t.bodyMedium.copy(fontFamily = plexSans),
        bodySmall = t.bodySmall.copy(fontFamily = plexSans),
        labelLarge = t.labelLarge.copy(fontFamily = plexSans),
        labelMedium = t.labelMedium.copy(fontFamily = plexSans),
        labelSmall = t.labelSmall.copy(fontFamily = plexSans),
    )
}

/** Angka tabular (lebar digit sama) untuk jam, agar digit tidak bergeser saat berganti. */
val tabularNums = TextStyle(fontFamily = plexSans, fontFeatureSettings = "tnum")
