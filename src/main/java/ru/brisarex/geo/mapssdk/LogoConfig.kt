package ru.brisarex.geo.mapssdk

data class LogoConfig(
    val logoAlignment: Alignment = Alignment.BottomRight,
    val logoAdditionalPaddings: AdditionalPaddings = AdditionalPaddings(0f, 0f)
) {
    data class AdditionalPaddings(
        val verticalDp: Float = 0f,
        val horizontalDp: Float = 0f
    )

    /**
     * Sealed, so a when over Alignment can list every case without an else branch.
     */
    sealed interface Alignment {
        object BottomLeft : Alignment

        object BottomRight : Alignment

        object TopLeft : Alignment

        object TopRight : Alignment
    }
}
