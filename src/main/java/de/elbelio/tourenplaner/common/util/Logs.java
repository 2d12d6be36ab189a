/*
 * Wraps a string supplier so the text is built only when toString is called, which defers costly
 * log message formatting.
 */
package de.elbelio.tourenplaner.common.util;

import java.util.function.Supplier;

public class Logs {
	/**
	 * a lazy string-object with a ctor taking a supplier
	 */
	public static class SuppliedString {
		
		private final Supplier<String> supplier;
		
		public SuppliedString(Supplier<String> supplier)
		{
			this.supplier = supplier;
		}
		
		@Override
		public String toString()
		{
			// A null supplier prints as <null> instead of failing.
			if (supplier == null)
			{
				return "<null>";
			}
			return supplier.get();
		}
	}
	
	public static SuppliedString lazy(Supplier<String> supplier)
	{
		return new SuppliedString(supplier);
	}

}
