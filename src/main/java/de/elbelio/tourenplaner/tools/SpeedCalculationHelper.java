/*
 * Keeps named speed-calculation profiles in a set, filled from the user settings on construction
 * and written back by saveProfiles. Each of four settings holds a pipe-separated list, aligned by
 * position, with the selected profile first. Profiles count as equal when their names match, so
 * the set holds at most one profile per name.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SpeedCalculationHelper {
	/**
	 * Mutable holder whose equals and hashCode use only the name, so renaming a profile while it
	 * sits in the HashSet breaks later remove and contains calls.
	 */
	public class ProfileInfo {
		private String name;
		private double v0, climb, vMax;
		private boolean selected;
		@Override
		public boolean equals(Object o) {
			return name.equals(((ProfileInfo)o).name);
		}
		@Override
		public int hashCode() {
			// Name length agrees with equals, since equal names have equal length; for example,
			// "Rad" and "Bus" both hash to 3.
			return name.length();
		}

		public String getName() {
			return name;
		}
		public double getV0() {
			return v0;
		}

		public double getClimb() {
			return climb;
		}

		public double getVMax() {
			return vMax;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setName(String name) {
			this.name = name;
		}
		public void setV0(double v0) {
			this.v0 = v0;
		}

		public void setClimb(double climb) {
			this.climb = climb;
		}

		public void setVMax(double vMax) {
			this.vMax = vMax;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public ProfileInfo() {}
		public ProfileInfo(String name, double v0, double climb, double vMax, boolean selected) {
			this.name = name;
			this.v0 = v0;
			this.climb = climb;
			this.vMax = vMax;
			this.selected = selected;
		}
		@Override
		public String toString() {
			return "SpeedCalculationHelper.ProfileInfo(name=" + this.getName() + ", v0=" + this.getV0() + ", climb=" + this.getClimb() + ", vMax=" + this.getVMax() + ", selected=" + this.isSelected() + ")";
		}
	}

	public SpeedCalculationHelper() {
		loadProfiles();
	}

	private final Set<ProfileInfo> profileData = new HashSet<>();

	private void loadProfiles() {
		String profileSetting = UserSettings.getInstance().key_SPEEDCALC_PROFILES.get();
		if (OtherUtils.isValid(profileSetting)) {
			// Entry i of each list belongs to profile i; for example, names "A|B" with v0
			// "20.0|25.0" give A at 20.0 and B at 25.0. A value list shorter than the name list
			// throws ArrayIndexOutOfBoundsException.
			String[] profiles = profileSetting.split("\\|");
			String[] v0 = UserSettings.getInstance().key_SPEEDCALC_V0.get().split("\\|");
			String[] vMax = UserSettings.getInstance().key_SPEEDCALC_VMAX.get().split("\\|");
			String[] climb = UserSettings.getInstance().key_SPEEDCALC_CLIMB.get().split("\\|");
			for (int i = 0; i < profiles.length; i++) {
				// The first entry is marked selected, because getValueString writes the selected
				// profile first.
				profileData.add(new ProfileInfo(profiles[i], Double.parseDouble(v0[i]), Double.parseDouble(climb[i]),
						Double.parseDouble(vMax[i]), i == 0));
			}
		} else {
			double v0 = UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_V0, 0);
			double vMax = UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_VMAX, 0);
			double climb = UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_CLIMB, 0);
			profileData.add(new ProfileInfo("Standard", v0, climb, vMax, true));
		}

	}

	public void saveProfiles() {
		// The four calls iterate the same unchanged set, so positions stay aligned across the
		// settings.
		UserSettings.getInstance().key_SPEEDCALC_PROFILES.set(getValueString(ProfileInfo::getName));
		UserSettings.getInstance().key_SPEEDCALC_V0.set(getValueString(ProfileInfo::getV0));
		UserSettings.getInstance().key_SPEEDCALC_VMAX.set(getValueString(ProfileInfo::getVMax));
		UserSettings.getInstance().key_SPEEDCALC_CLIMB.set(getValueString(ProfileInfo::getClimb));
	}

	// the selected profile is written first, so it is selected again after loading
	private  <T>  String getValueString(Function<ProfileInfo, T> function) {
		ProfileInfo selected = getSelected();
		// Appending a double writes its string form, so a speed of 20 is stored as "20.0", which
		// parseDouble reads back.
		StringBuilder result = new StringBuilder().append(function.apply(selected));
		// With A selected and B and C unselected, the result is A|B|C or A|C|B, depending on hash
		// order.
		profileData.stream().filter(info -> !info.equals(selected)).forEach(info -> result.append("|").append(function.apply(info)));
		return result.toString();
	}



	public Set<String> getItems() {
		Set<String> result = new TreeSet<>();
		result.addAll(profileData.stream().map(ProfileInfo::getName).collect(Collectors.toSet()));
		return result;
	}

	public ProfileInfo getItem(String key) {
		return profileData.stream().filter(info -> info.getName().equals(key)).findFirst().orElse(null);
	}

	public ProfileInfo setItem(ProfileInfo info) {
		// The old profile is removed first because HashSet.add keeps an existing equal element, so
		// a profile with the same name but new values would otherwise not replace it.
		profileData.remove(info);
		profileData.forEach(pi -> pi.setSelected(false));
		info.setSelected(true);
		profileData.add(info);


		return info;

	}

	public ProfileInfo getSelected() {
		// Without a flagged profile, an arbitrary one in hash order is returned; an empty set
		// throws NoSuchElementException, because the orElse argument is always evaluated.
		return profileData.stream().filter(ProfileInfo::isSelected).findFirst().orElse(profileData.iterator().next());
	}


	public void setSelected(String selected) {
		// An unknown name clears every flag.
		profileData.forEach(pi -> pi.setSelected(pi.getName().equals(selected)));
	}

	public void removeItem(String item) {
		// Removing the selected profile leaves none flagged, and removing the last profile makes
		// getSelected and saveProfiles throw.
		ProfileInfo info = profileData.stream().filter(pi -> pi.getName().equals(item)).findFirst().orElse(null);
		if (info != null) {
			profileData.remove(info);
		}
	}
}
