/*
 * Builds Swing menu items from text keys and registers each one with a click action. Every insert
 * method resolves the label through TPStrings and applies an optional icon, accelerator and
 * mnemonic. It then attaches the shared action listener, appends the item to the menu when one is
 * given, and records the item with its UiClick.WithArg in the menuitems map. The radio, checkbox
 * and trigger variants also index the item by the action's uuid in functionMenus, which rejects
 * duplicates. MenuBuilder wraps a popup menu so callers can add items, separators and grey
 * headlines through one interface.
 */
package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.UiClick;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class MenuCreationHelper {
	/**
	 * Listener added to every created item; only the plain insertMenuItem checks it for null
	 * first.
	 */
	final ActionListener app;
	/**
	 * Receives each created item mapped to its action and argument; the map passed in is stored
	 * and filled directly.
	 */
	final Map<JComponent,UiClick.WithArg> menuitems;
	/**
	 * Items keyed by action uuid; may be null, in which case no uuid index is kept.
	 */
	final Map<String,JMenuItem> functionMenus;

	public MenuCreationHelper(ActionListener app, Map<JComponent, UiClick.WithArg> menuitems,
			Map<String, JMenuItem> functionMenus) {
		super();
		this.app = app;
		this.menuitems = menuitems;
		this.functionMenus = functionMenus;
	}

	public JMenuItem insertMenuItem(JMenu menu, String textKey,
			String uiClickParam, int acc_char, int acc_mod, int mnemonic,
			UiClick fkt) {
		return insertMenuItem(menu, textKey, null, uiClickParam, acc_char, acc_mod, mnemonic, fkt);
	}

	public JMenuItem insertMenuItem(JMenu menu, String textKey, String symbol,
			String uiClickParam, int acc_char, int acc_mod, int mnemonic,
			UiClick fkt) {
		Icon icon = symbol == null ? null : TourenplanerApp.getImageIcon(symbol);
		JMenuItem menuitem = new JMenuItem(getText(textKey), icon);
		
		// The value -1 means no accelerator, and acc_mod is only used together with a real
		// acc_char.
		if(acc_char != -1)
		{
			menuitem.setAccelerator(KeyStroke.getKeyStroke(acc_char, acc_mod));
		}
		if (mnemonic != -1)
		{
			menuitem.setMnemonic(mnemonic);
		}
		if (app != null)
		{
			menuitem.addActionListener(app);
		}
		// With a null menu the item is still created and registered, so the caller can place it
		// elsewhere.
		if (menu != null)
			menu.add(menuitem);
		
		// Unlike the radio, checkbox and trigger variants, this form does not add the item to
		// functionMenus.
		menuitems.put(menuitem,fkt.withArg(uiClickParam));
		return menuitem;
	}
		
	public JMenuItem insertMenuItem(JMenu menu, String Text, UiClick fkt)
	{
		// Convenience form with no icon, argument, accelerator or mnemonic.
		return insertMenuItem(menu, Text, null,-1,0,-1,fkt);
	}
	
	public JRadioButtonMenuItem insertRadioButtonSymbolMenuItem(JMenu menu, ButtonGroup group, boolean selected, String textKey, String symbol, String uiClickParam, UiClick fkt)
	{
		return insertRadioButtonMenuItem(menu, group, selected, textKey, symbol, uiClickParam, -1,0,-1,fkt);
	}
	
	public JMenuItem insertMenuItem(final JMenu menu, String Text, String uiClickParam, UiClick fkt)
	{
		return insertMenuItem(menu, Text,null, uiClickParam, -1,0,-1, fkt);
	}
	
	public JRadioButtonMenuItem insertRadioButtonMenuItem(JMenu menu, ButtonGroup group, boolean selected, String textKey, String param, int acc_char, int acc_mod, int mnemonic, UiClick uiClick)
	{
		return insertRadioButtonMenuItem(menu, group, selected, textKey, null, param, acc_char, acc_mod, mnemonic, uiClick);
	}

	public JRadioButtonMenuItem insertRadioButtonMenuItem(JMenu menu, ButtonGroup group, boolean selected, String textKey, String symbol, String param, int acc_char, int acc_mod, int mnemonic, UiClick uiClick)
	{
		Icon icon = symbol == null ? null : TourenplanerApp.getImageIcon(symbol);
		JRadioButtonMenuItem menuitem = new JRadioButtonMenuItem(getText(textKey), icon);
		menuitem.setSelected(selected);
		
		if(acc_char != -1)
		{
			menuitem.setAccelerator(KeyStroke.getKeyStroke(acc_char, acc_mod));
		}
		
		if(mnemonic != -1)
		{
			menuitem.setMnemonic(mnemonic);
		}
		
		menuitem.addActionListener(app);
		// The group keeps at most one of its items selected at a time.
		group.add(menuitem);
		
		if(menu != null)
			menu.add(menuitem);
		
		UiClick.WithArg key = uiClick.withArg(param);
		
		menuitems.put(menuitem, key);
		// Throws IllegalArgumentException when another item already uses the same uuid.
		addToFunctionMenus(key.getUuid(), menuitem);
		
		return menuitem;
	}
	
	public JMenuItem insertTriggerItem(JMenu menu, String textKey, String symbol, Runnable onTriggered)
	{
		return insertTriggerItem(menu, textKey, symbol, -1, 0, -1, onTriggered);
	}
	
	public JMenuItem insertTriggerItem(JMenu menu, String textKey, String symbol,
			int acc_char, int acc_mod, int mnemonic, Runnable onTriggered)
	{
		// Without a runnable no item is created and null is returned, so callers must handle null.
		if (onTriggered == null)
			return null;
		Icon icon = symbol == null ? null : TourenplanerApp.getImageIcon(symbol);
		JMenuItem menuitem = new JMenuItem(getText(textKey), icon);
		if(acc_char != -1)
		{
			menuitem.setAccelerator(KeyStroke.getKeyStroke(acc_char, acc_mod));
		}
		
		if(mnemonic != -1)
		{
			menuitem.setMnemonic(mnemonic);
		}
		
		menuitem.addActionListener(app);
		if (menu != null)
			menu.add(menuitem);
		
		// The runnable itself becomes the action, so no UiClick is needed here.
		UiClick.WithArg key = new UiClick.WithArg(onTriggered);
		menuitems.put(menuitem, key);
		addToFunctionMenus(key.getUuid(), menuitem);
		
		return menuitem;
	}
	
	public JRadioButtonMenuItem insertRadioButtonMenuItem(JMenu menu, ButtonGroup group, boolean bSelected, String Text, String param, UiClick uiClick)
	{
		return insertRadioButtonMenuItem(menu, group, bSelected, Text, param, -1, 0, -1, uiClick);
	}
	
	public JCheckBoxMenuItem insertCheckBoxMenuItem(JMenu menu, boolean bSelected, String textKey, String arg, int acc_char, int acc_mod, int mnemonic, UiClick uiClick)
	{
		JCheckBoxMenuItem menuitem = new JCheckBoxMenuItem(getText(textKey), bSelected);
		if(acc_char != -1)
		{
			menuitem.setAccelerator(KeyStroke.getKeyStroke(acc_char, acc_mod));
		}
		
		if(mnemonic != -1)
		{
			menuitem.setMnemonic(mnemonic);
		}
		
		menuitem.addActionListener(app);
		if (menu != null)
			menu.add(menuitem);
		UiClick.WithArg fkt = uiClick.withArg(arg);
		menuitems.put(menuitem, fkt);
		addToFunctionMenus(fkt.getUuid(), menuitem);
		return menuitem;
	}
	
	public JCheckBoxMenuItem insertCheckBoxMenuItem(JMenu menu, boolean selected, String textKey, UiClick uiClick)
	{
		return insertCheckBoxMenuItem(menu, selected, textKey, null, -1, 0, -1, uiClick);
	}
	
	
	private void addToFunctionMenus(String key, JMenuItem menuitem)
	{
		if (functionMenus != null)
		{
			// A reused uuid fails at once instead of silently replacing the earlier item.
			if(functionMenus.containsKey(key))
				throw new IllegalArgumentException("Funktion mit Uuid "+ key + " mehrfach verwendet !");
			functionMenus.put(key, menuitem);
		}
	}

	static String getText(String key)
	{
		String text= TPStrings.get(key);
		// When TPStrings gives no text, as judged by OtherUtils.isEmpty, the key itself is shown
		// as the label.
		return OtherUtils.isEmpty(text) ? key : text;
	}

	private static final Font headlineFont = new Font(null, 0, 12);
	private static final EmptyBorder headlineMargins = new EmptyBorder(0, 6, 0, 10);
	public void insertHeadline(JMenu menu, String textKey) {
		JLabel item = makeHeadline(textKey);
		menu.add(item);
	}

	private static JLabel makeHeadline(String textKey) {
		// Looks the key up directly, without the key fallback that getText applies.
		JLabel item = new JLabel(TPStrings.get(textKey));
		item.setBorder(headlineMargins);
		item.setFont(headlineFont);
		item.setForeground(Color.LIGHT_GRAY);
		// Disabled and light grey so the label reads as a section title that cannot be clicked.
		item.setEnabled(false);
		return item;
	}

	
	/**
	 * Non-static inner class, so each builder is bound to the helper that created it, which mch
	 * returns.
	 */
	public abstract class MenuBuilder {
		public void add(JMenuItem item)
		{
			// The cast selects the protected add(Component) overload; without it, this method
			// would call itself endlessly.
			add((Component)item);
		}
		
		abstract public void addSeparator();
		
		public MenuCreationHelper mch()
		{
			return MenuCreationHelper.this;
		}
		public void addHeadline(String textOrKey)
		{
			add(makeHeadline(textOrKey));
		}
		protected abstract void add(Component item);
		
		/**
		 * clears the original technical menu.
		 */
		public abstract void clear();
		
		/**
		 * exposes the underlying jmenu, jpopup etc.
		 * @return the 'original' menu.
		 */
		public abstract Component raw();
		
	}
	/**
	 * Adapts a popup menu to MenuBuilder, with every operation going straight to the given popup.
	 */
	public MenuBuilder builder(JPopupMenu any)
	{
		return new MenuBuilder(){

			@Override
			protected void add(Component item) {
				any.add(item);
			}
			
			@Override
			public void addSeparator()
			{
				any.addSeparator();
			}

			@Override
			public void clear() {
				any.removeAll();
			}

			@Override
			public Component raw() {
				return any;
			}
		};
	}
	
	
}
