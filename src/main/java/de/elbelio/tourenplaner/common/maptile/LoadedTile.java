package de.elbelio.tourenplaner.common.maptile;

import java.io.Serializable;

import javax.swing.ImageIcon;

/**
 * Cached state of one map tile. Loading sets status from 0 to 1, then 2 or 3 on finish, or back to
 * 0 if cancelled.
 */
public class LoadedTile implements Serializable {
	private static final long serialVersionUID = -1;
	
	public final String imgID;
	
	private ImageIcon m_icon;
	
	//0: prepared
	//1: loading
	//2: loaded
	//3: not available
	private int status = 0;
				
	public LoadedTile(String id) {
		imgID = id;
	}
	
	public ImageIcon getIcon() {
		return m_icon;
	}
	
	public void setIcon(final ImageIcon icon) {
		m_icon = icon;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(final int status) {
		this.status = status;
	}
}
