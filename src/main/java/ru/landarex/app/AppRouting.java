/*
 * Stores the user's per-app VPN choice in the "routing" preferences and turns it into one rule
 * line in a tunnel config. save writes a selected-only flag and a package set. apps lists
 * launchable, enabled apps for a picker. apply reads the stored choice back and inserts, right
 * after the [Interface] header, either an exclusion of this app or an inclusion list of the chosen
 * apps.
 */
package ru.landarex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class AppRouting {
    static final class Entry {
        final String name;
        final String id;

        Entry(String name, String id) {
            this.name = name;
            this.id = id;
        }
    }

    static boolean selectedOnly(Context context) {
        return context
                .getSharedPreferences("routing", Context.MODE_PRIVATE)
                .getBoolean("selectedOnly", false);
    }

    /**
     * Returns a new mutable copy, because callers must not modify the set that getStringSet
     * returns.
     */
    static Set<String> selected(Context context) {
        return new HashSet<>(
                context
                        .getSharedPreferences("routing", Context.MODE_PRIVATE)
                        .getStringSet("packages", Collections.emptySet()));
    }

    /**
     * commit writes synchronously, so a later apply sees the new values; the set is copied before
     * it is stored.
     */
    static void save(Context context, boolean active, Set<String> applications) {
        context
                .getSharedPreferences("routing", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("selectedOnly", active)
                .putStringSet("packages", new HashSet<>(applications))
                .commit();
    }

    static List<Entry> apps(Context context) {
        PackageManager packages = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Keyed by package id, so an app with several launcher activities appears once, under the
        // label of the last match. This app and disabled apps are skipped.
        Map<String, Entry> values = new HashMap<>();
        for (ResolveInfo item : packages.queryIntentActivities(launcher, 0)) {
            String id = item.activityInfo.packageName;
            if (!id.equals(context.getPackageName()) && item.activityInfo.applicationInfo.enabled) {
                values.put(id, new Entry(item.loadLabel(packages).toString(), id));
            }
        }
        List<Entry> result = new ArrayList<>(values.values());
        // Sorts by label ignoring case, with ties broken by package id; for example "Maps"
        // (b.maps) and "maps" (a.maps) put a.maps first.
        result.sort((first, second) -> {
            int name = first.name.compareToIgnoreCase(second.name);
            return name != 0 ? name : first.id.compareTo(second.id);
        });
        return result;
    }

    /**
     * By default this app is excluded from the tunnel. In selected-only mode, a chosen package is
     * kept only if it is installed, enabled and not this app. The TreeSet sorts and deduplicates,
     * so {b.app, a.app} gives "IncludedApplications = a.app, b.app". If nothing is kept, Failure
     * 400 asks the user to pick an app.
     */
    static String apply(Context context, String text) throws Api.Failure {
        String rule = "ExcludedApplications = " + context.getPackageName();
        if (selectedOnly(context)) {
            Set<String> included = new TreeSet<>();
            for (String id : selected(context)) {
                if (id.equals(context.getPackageName()))
                    continue;
                try {
                    if (context.getPackageManager().getApplicationInfo(id, 0).enabled)
                        included.add(id);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            if (included.isEmpty()) {
                throw new Api.Failure(400,
                        "Выберите хотя бы одно установленное приложение "
                                + "в разделе «Приложения через VPN».");
            }
            rule = "IncludedApplications = " + String.join(", ", included);
        }
        // String.replace acts on every "[Interface]" occurrence and puts the rule on the line just
        // below it.
        return text.replace("[Interface]", "[Interface]\n" + rule);
    }
}
