package valnovex.phototracker.settings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import valnovex.phototracker.Settings;
import valnovex.phototracker.database.DbSchemaHelper;

/**
 * Robolectric gives every test a new Application, while the app's singletons (Settings, DbSchemaHelper,
 * the database helpers, CurrentUser) keep the context of the test that made them, that is another data
 * directory. A test that compares what goes through a singleton with what the code reads from its own
 * context starts from fresh singletons.
 */
final class AppSingletons {

    private AppSingletons() {
    }

    static void reset() throws Exception {
        Path database = new File(ClassLoader.getSystemResource("valnovex/phototracker/database").toURI()).toPath();
        Path classes = database.getParent().getParent().getParent();
        List<String> names;
        try (Stream<Path> files = Files.walk(database)) {
            names = files.map(p -> classes.relativize(p).toString())
                    .filter(n -> n.endsWith(".class") && !n.contains("$"))
                    .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.'))
                    .collect(Collectors.toList());
        }
        names.add(Settings.class.getName());
        for (String name : names) {
            Class<?> type = Class.forName(name, false, Settings.class.getClassLoader());
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != type) continue;
                field.setAccessible(true);
                Object instance = field.get(null);
                if (instance instanceof DbSchemaHelper) ((DbSchemaHelper) instance).closeOperationDatabase();
                field.set(null, null);
            }
        }
    }
}
