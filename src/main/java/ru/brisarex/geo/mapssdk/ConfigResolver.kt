package ru.brisarex.geo.mapssdk

/**
 * Both checks return false unconditionally; nothing here reads any config.
 */
class ConfigResolver {
    companion object {
        /** Задан ли конфиг который обозначает что мы находимся в debug режиме */
        fun isDebugConfig(): Boolean {
            return false
        }

        /** Задан ли конфиг который обозначает что мы находимся в dev режиме */
        fun isDevConfig(): Boolean {
            return false
        }
    }
}
