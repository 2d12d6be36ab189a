/*
 * Null-tolerant helpers that turn null collections, maps and strings into empty ones and pick the
 * first usable value from several candidates, so callers can skip null checks. A text counts as
 * present only when hasText finds a character above space.
 */
package de.elbelio.tourenplaner.common.util;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class Nullsafe {
	
	public static <X> Iterable<X> iterable(Iterable<X> nullable)
	{
		if (nullable == null)
			return Collections.emptyList();
		return nullable;
	}

	public static <X> List<X> iterable(List<X> nullable)
	{
		if (nullable == null)
			return Collections.emptyList();
		return nullable;
	}

	@SafeVarargs
	public static <X> Iterable<X> iterable(X ... nullable)
	{
		if (nullable == null || nullable.length == 0)
			return Collections.emptyList();
		// Null elements are dropped; for example, (a, null, b) yields a and b.
		Stream<X> nonNullStream = Arrays.stream(nullable).filter(Objects::nonNull);
		// A stream can be consumed only once, so the returned Iterable supports a single
		// iteration, and a second iterator call throws IllegalStateException.
		return nonNullStream::iterator;
	}
	
	public static <X> X orSupplied(X nullable, Supplier<X> mapping)
	{
		if (nullable != null)
			return nullable;
		// The supplier runs only when the value is null, so a costly default is computed lazily.
		return mapping.get();
	}
	public static <X,Y> Y mappedOrNull(X nullable, Function<X,Y> mapping)
	{
		if (nullable == null || mapping == null)
			return null;
		return mapping.apply(nullable);
	}
	
	public static <X> boolean nonempty(Collection<X> nullable)
	{
		if(nullable == null)
			return false;
		return !nullable.isEmpty();
	}
	
	/**
	 * mimicks <code>StringUtils.hasText</code>
	 * @param text
	 * @return true if the given string contains at least one
	 * non-whitespace character.
	 */
	public static boolean hasText(String text) {
		if (text == null)
			return false;
		int len = text.length();
		for (int i=0; i<len;++i) {
			// Every char up to and including space counts as blank, which covers tabs and line
			// breaks; for example, " \t" gives false and " a" gives true.
			if (text.charAt(i) > ' ') 
				return true;
		}
		return false;
	}

	public static String firstNonempty(String ... texts){
		if(texts == null)
			return "";
		for (String text : texts) {
			if (hasText(text))
				return text;
		}
		// Returns an empty string, never null, when nothing qualifies.
		return "";
	}
	
	@SafeVarargs
	public static String firstNonemptySupplied(Supplier<String> ... textSources){
		if(textSources == null)
			return "";
		for (Supplier<String> supplier : textSources) {
			if (supplier != null) {
				// Suppliers are called in order, and the remaining ones are not called once a text
				// is found.
				String text = supplier.get();
				if (hasText(text))
					return text;
			}
		}
		return "";
	}
	
	/**
	 * convert a nullable string to a string that's safe to call
	 * {@code .isEmpty()} on.
	 * @param text nullable string
	 * @return nonnull string
	 */
	public static String string(String text)
	{
		return text == null ? "" : text;
	}

	public static <X> X firstOr(Collection<X> maybeNull, X fallback) {
		if (maybeNull == null || maybeNull.isEmpty())
			return fallback;
		return maybeNull.iterator().next();
	}
	
	public static String defaultIfEmpty(String candidate, String fallback)
	{
		return hasText(candidate) ? candidate : fallback;
	}

	public static <K, V>  Map<K,V> map(Map<K, V> map) {
		// The empty fallback is immutable, and writes to it throw UnsupportedOperationException.
		return map == null ? ImmutableMap.of() : map;
	}

	public static <X> void consume(X what, Consumer<X> consumer) {
		if (what == null || consumer == null) {
			return;
		}
		consumer.accept(what);
	}
	
	public static <X> X fallback(X preferredIfNonNull, X fallback) {
		if(preferredIfNonNull != null) {
			return preferredIfNonNull;
		}
		return fallback;
	}

	public static <X> X fallbacks(X preferredIfNonNull, X... fallbacks) {
		if(preferredIfNonNull != null) {
			return preferredIfNonNull;
		}
		// A null fallback array yields null instead of failing.
		if (fallbacks == null)
			return null;
		for (X fb : fallbacks) {
			if (fb != null) {
				return fb;
			}
		}
		return null;
	}

	public static <X> X orCall(X preferredIfNonNull, NonNullSupplier<X> supplier) {
		if(preferredIfNonNull != null) {
			return preferredIfNonNull;
		}
		return supplier.get();
	}

	@FunctionalInterface
	public static interface NonNullSupplier<X> extends Supplier<X> {
		@Override
		public abstract X get();
	}
}
