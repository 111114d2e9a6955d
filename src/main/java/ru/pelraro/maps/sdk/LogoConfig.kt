package ru.pelraro.maps.sdk

/**
 * By default the logo sits bottom-right with no extra padding.
 */
data class LogoConfig(
    val logoAlignment: Alignment = Alignment.BottomRight,
    val logoAdditionalPaddings: AdditionalPaddings = AdditionalPaddings(),
) {

    data class AdditionalPaddings(
        val verticalDp: Float = 0f,
        val horizontalDp: Float = 0f,
    )

    /**
     * Sealed, so a when over Alignment can list every case without an else branch.
     */
    sealed interface Alignment {
        object TopLeft : Alignment
        object TopRight : Alignment
        object BottomLeft : Alignment
        object BottomRight : Alignment
    }
}
