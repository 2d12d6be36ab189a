package de.elbelio.tourenplaner.tools;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoadbookNaming {

    /**
     * Sorted by descending key length, then alphabetically. The regex alternation built below
     * tries keys in this order, so "Col de la " wins over "Col de " and "Col ". The order of the
     * put calls therefore has no effect, and a repeated key would keep the last value.
     */
    private static final Map<String, String> colprefixesToShorter = ImmutableMap.copyOf(new TreeMap<String, String>(
            Ordering.natural()
                    .onResultOf(String::length)
                    .reverse()
                    .thenComparing(Ordering.natural())){{
        put("Collada de l'", "Cdl'");
        put("Aussichtsturm ", "");
        put("Colletto del ", "Cd ");
        put("Passo della ", "Pd ");
        put("Colle delle ", "Cd ");
        put("Bergstation ", "B ");
        put("Passo delle ", "Pd ");
        put("Passo dell'", "Pd'");
        put("Châlets de ", "Cd ");
        put("Côte de la ", "Cdl ");
        put("Port de la ", "Pdl ");
        put("Coll de la ", "Cdl ");
        put("Cime de la ", "Cm ");
        put("Collado de ", "Cd ");
        put("Col de l'", "Cdl'");
        put("Mauer zum ", "Mz ");
        put("Colle dei ", "Cd ");
        put("Colla dei ", "Cd ");
        put("Col de la ", "Cdl ");
        put("Colle del ", "Cd ");
        put("Mauer von ", "Mv ");
        put("Forsthaus ", "");
        put("Ravin des ", "Rd ");
        put("Passo del ", "Pd ");
        put("Parkplatz ", "P ");
        put("Passo dei ", "Pd ");
        put("Puerto de ", "Pd ");
        put("Santuario ", "S ");
        put("Alt de la ", "Adl ");
        put("Cormet de ", "Cd ");
        put("Côte des ", "Cd ");
        put("Colle d'", "Cd'");
        put("Thier du ", "Td ");
        put("colla di ", "cd ");
        put("Thier de ", "Td ");
        put("Côte du ", "Cd ");
        put("Port del ", "Pd ");
        put("Croce di ", "Cd ");
        put("colli di ", "cd ");
        put("Forcella ", "F ");
        put("Colle di ", "Cd ");
        put("Passo di ", "Pd ");
        put("Passo d'", "Pd'");
        put("Pico del ", "Pd ");
        put("Coll des ", "Cd ");
        put("Port de ", "Pd ");
        put("Planina ", "P ");
        put("Alt del ", "Ad ");
        put("Col des ", "Cd ");
        put("Coll de ", "Cd ");
        put("Coll d'", "Cd'");
        put("cote d'", "cd'");
        put("cote de ", "cd ");
        put("Puig de ", "Pd ");
        put("Col d'", "Cd'");
        put("Col de ", "Cd ");
        put("Mur de ", "Md ");
        put("Mur du ", "Md ");
        put("Kalter ", "K ");
        put("Großer ", "G ");
        put("Grosse ", "G ");
        put("Col du ", "Cd ");
        put("Alt de ", "Ad ");
        put("Puerto ", "P ");
        put("Große ", "G ");
        put("Val d'", "Vd'");
        put("colla ", "c ");
        put("Mount ", "M ");
        put("Ruine ", "R ");
        put("Sella ", "S ");
        put("Colle ", "C ");
        put("passo ", "p ");
        put("pass ", "p ");
        put("Cima ", "C ");
        put("Alpe ", "A ");
        put("Col ", "C ");
        put("Les ", "L ");
        put("Die ", "");
        put("Alp ", "A ");
        // following are to shorten the whole string
        put("St. ", "S ");
        put("Los ", "L ");
        put("La ", "L ");
        put("Le ", "L ");
        put("Sa ", "S ");
        put("Pico ", "P ");
        put("Puig ", "P ");
        put("Puig d'", "Pd ");
        // following have confusable shorters
        put("Puerto de la ", "Pdl ");
        put("Puerto de los ", "Pdl ");
        put("Puerto del ", "Pd ");

    }});

    /**
     * Keys are quoted so "." and apostrophes match literally. matches() anchors the prefix at the
     * start, and matching is case sensitive. Group 2 is the remainder.
     */
    private static final Pattern colPrefixPattern
            = Pattern.compile("(" + Joiner.on('|').join(Iterables.transform(colprefixesToShorter.keySet(), Pattern::quote)) + ")(.*)");


    public static String packColName(Landmark col, int maxlen) {
        String name = col.getName();
        double altitude = col.getAltitude();
        // Altitude 0 or below counts as unknown and adds no suffix; fractions are truncated, so
        // 2058.7 gives " 2058".
        String optionalAltitude = altitude <= 0 ? "" : " "+ (int)altitude;
        return packColName(name, optionalAltitude, maxlen);
    }

    public static String packColName(String name, String optionalSuffix, int maxlen) {
        Matcher matcher = colPrefixPattern.matcher(name);
        boolean everythingFits = name.length() + optionalSuffix.length() <= maxlen;

        // A name without a known prefix is returned whole even if it exceeds maxlen.
        if (everythingFits || !matcher.matches()) {
            // no need or no way to shorten anything

            if (everythingFits) {
                return name + optionalSuffix;
            }
            return name;
        }

        String shortenable = matcher.group(1);
        String rest = matcher.group(2);

        // If the remainder alone does not fit, prefix and suffix are dropped and it is cut to
        // maxlen.
        if (rest.length() >= maxlen) {
            // no shortening possible, just cut off the long tail

            return rest.substring(0, maxlen);
        }

        String shorter = colprefixesToShorter.get(shortenable);

        // Tries with suffix first, then without; each time full abbreviation, then its first
        // letter, then the bare remainder. "Col du Galibier", " 2642", maxlen 12: "Galibier 2642"
        // fails all three, then "Cd " + "Galibier" (11) fits.
        for (String withOrWithoutAlti : (optionalSuffix.isEmpty() ? ImmutableList.of(rest) : ImmutableList.of(rest + optionalSuffix, rest))) {
            if (shorter.length()  + withOrWithoutAlti.length() <= maxlen) {
                // the full shorter name fits nicely

                return shorter + withOrWithoutAlti;
            }

            // Only abbreviations longer than two chars are reduced, so "Cdl " becomes "C ". Empty
            // abbreviations already succeed in the first check.
            if (shorter.length() > 2 && 2 + withOrWithoutAlti.length() <= maxlen) {
                // full shortername does not fit but shorter one does

                return shorter.charAt(0) + " " + withOrWithoutAlti;
            }

            if (withOrWithoutAlti.length() <= maxlen) {
                // so at least the core name fits

                return withOrWithoutAlti;
            }
        }

        return rest;
    }

    /**
     * Used as fallback when you need a guaranteed chance to show one peak or landmark name.
     */
    public static String firstNamedLandmark(Tour tour, String fallback) {
        // priority 1 : only names that actually come from the landmark database
        for (Day day : tour.getDays()) {
            for (TourItem ti : day.getTourItems()) {
                String name = ti.getLandmark().getName();
                if (Nullsafe.hasText(name)) {
                    return name;
                }
            }
        }

        // priority 2 : all names even tour item local
        for (Day day : tour.getDays()) {
            for (TourItem ti : day.getTourItems()) {
                String name = ti.getRoadbookName();
                if (Nullsafe.hasText(name)) {
                    return name;
                }
            }
        }

        // priority 3 : the incoming fallback
        return fallback;
    }

    /**
     * Used as fallback when you need a guaranteed chance to show one peak or landmark name.
     */
    public static String firstNamedLandmark(Day day, String fallback) {
        // priority 1 : only names that actually come from the landmark database
        for (TourItem ti : day.getTourItems()) {
            String name = ti.getLandmark().getName();
            if (Nullsafe.hasText(name)) {
                return name;
            }
        }

        // priority 2 : all names even tour item local
        for (TourItem ti : day.getTourItems()) {
            String name = ti.getRoadbookName();
            if (Nullsafe.hasText(name)) {
                return name;
            }
        }

        // priority 3 : the incoming fallback
        return fallback;
    }

    public static String getCompactTitle(
            Day day
            , boolean withPrefix
            , String titleOverride
    ) {
        // getDaynumber is zero-based; the title shows it one-based.
        int humanFriendlyDaynumber = 1 + day.getDaynumber();
        // a title override wins no matter what was in the day
        String dayTitle
                = Nullsafe.hasText(titleOverride)
                ? titleOverride.trim()
                : Nullsafe.string(day.getTitle()).trim();
        // A title equal to the day number, e.g. "3" for index 2, counts as no title.
        if (dayTitle.equals("" + humanFriendlyDaynumber)) {
            // so normalize a real day title which is just the day number
            // to the guaranteed format
            dayTitle = "";
        }

        String tourTitle = Nullsafe.string(day.tour.getTitle()).trim();

        if (day.tour.getDays().size() == 1) { // single day tours

            if (!dayTitle.isEmpty()) {
                return dayTitle.trim();
            }

            String first = firstNamedLandmark(day, "");
            if (!first.isEmpty()) {
                // then take name of first named landmark
                return first.trim();
            }

            if (tourTitle.isEmpty()) {
                // if all fails create a unique name
                return firstNamedLandmark(
                        day
                        , "qdtp"
                        + DateFormat.getDateTimeInstance(
                                DateFormat.SHORT
                                , DateFormat.SHORT
                                , Locale.GERMAN).format(new Date())
                );
            }

            return tourTitle.trim();
        }

        List<Day> peerDays = day.tour.getDays();
        Day.ShortDayKey dayKey = day.getShortDayFromTitle();
        boolean someHaveDayKey = peerDays.stream()
                .anyMatch(d1 -> d1.getShortDayFromTitle() != null);

        // note that in the roadbook daynumbers are numbered by human
        // that means they start with 1 because it looks more human
        // but internally they start with 0 because then internal enumerating works fine
        String paddedDayNumber = Strings.padStart(
                "" + humanFriendlyDaynumber
                , ("" + (day.tour.getDays().size() - 1)).length()
                , '0');
        // "#" is added only if any day of the tour has a short day key in its title.
        String dayIndexPrefix = (someHaveDayKey ? "#" : "") + paddedDayNumber + " ";

        if (tourTitle.isEmpty()) {
            // multiday tours

            if (dayTitle.isEmpty()) {
                return RoadbookNaming.currentDateTimeName() + "#" + paddedDayNumber;
            }

            // A title with a day key is shown without the numeric prefix.
            if (dayKey != null) {
                return dayTitle.trim();
            }

            return (dayIndexPrefix + dayTitle).trim();
        }

        // !tourTitle.isEmpty()

        if (dayTitle.isEmpty() && peerDays.stream().noneMatch(d -> Nullsafe.hasText(d.getTitle()))) {
            // keine Tagesbezeichnung irgendwo => auf den Tourentitel und den Tagzähler zurückspringen
            return (
                    tourTitle
                    + " " + paddedDayNumber).trim();
        }

        // !dayTitle.isEmpty() || peerDays.stream().anyMatch(d -> Nullsafe.hasText(d.getTitle()))

        if (withPrefix) {
            // repacking tour title in a short manner
            // it makes this title too long but it makes it more unique

            StringBuilder sb = new StringBuilder();

            veryShortTourTitle(tourTitle, sb);

            if (sb.length() > 0) {
                sb.append(" ");
            }

            if (dayKey == null) {
                sb.append(dayIndexPrefix);
            }

            sb.append(dayTitle);

            return sb.toString().trim();
        }

        if (dayKey != null) {
            return dayTitle.trim();
        }

        return (dayIndexPrefix + dayTitle).trim();
    }

    public static String veryShortTourTitle(String tourTitle) {
        StringBuilder sb = new StringBuilder();
        veryShortTourTitle(tourTitle, sb);
        return sb.toString();
    }

    public static void veryShortTourTitle(String tourTitle, StringBuilder sb) {
        // Letter/digit runs: single chars are kept, 20xx years keep two digits, others keep two
        // chars as "Xx". "Alpen Tour 2018" gives "AlTo18".
        Matcher matcher = Pattern.compile("[\\p{IsAlphabetic}\\d]+").matcher(Nullsafe.string(tourTitle));
        while (matcher.find()) {
            String group = matcher.group();
            if (group.length() < 2) {
                sb.append(group);
                continue;
            }
            // from here on we only see strings with more than one character

            // 2018 to 18
            if (group.matches("20\\d\\d")) {
                sb.append(group.substring(2, 4));
                continue;
            }

            sb.append(group.substring(0, 1).toUpperCase());
            sb.append(group.substring(1, 2).toLowerCase());
        }
    }

    public static String currentDateTimeName() {
        return "qdtp" + DateFormat.getDateTimeInstance(
                DateFormat.SHORT
                , DateFormat.SHORT
                , Locale.GERMAN).format(new Date());
    }


    public static String cleanDayFilename(String title, int fallbackIndex) {
        // Umlauts are transliterated before the character filter, which would otherwise turn them
        // into "_". Underscore runs are collapsed. "Tag 1: Äpfel" gives "Tag_1_AEpfel".
        String cleaned = Nullsafe.string(title).trim()
                .replace("ä", "ae")
                .replace("Ä", "AE")
                .replace("ö", "oe")
                .replace("Ö", "OE")
                .replace("ü", "ue")
                .replace("Ü", "UE")
                .replace("ß", "sz")
                .replaceAll("[^-.a-zA-Z0-9]", "_")
                .replaceAll("_+", "_");
        // Only a null or blank title gets here; "!!!" becomes "_", not empty. fallbackIndex is
        // zero-based, so 0 gives "1".
        if (cleaned.isEmpty()) {
            return "" + (fallbackIndex + 1);
        }
        final int maxlen = 15;
        if (cleaned.length() > maxlen) {
            // The cut may leave a trailing "_" or "-".
            return cleaned.substring(0, maxlen);
        }
        return cleaned;
    }
}
