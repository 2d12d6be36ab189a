/*
 * An immutable snapshot of map content: landmarks, facilities, paths, missing endpoints and
 * numbered extents. The constructor copies each list, treating null as empty, and takes maxExtent
 * from extent key 1 or computes it from the landmarks. Serialization writes plain lists plus
 * freshly computed extents. readObject keeps what it read in a resolver, and readResolve calls the
 * constructor, so the final transient fields are filled the normal way.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Map implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(Map.class);

    public static final long serialVersionUID = 4;

    public final transient ImmutableList<Landmark> landmarks;
    public final transient ImmutableList<Facility> facilities;
    public final transient ImmutableList<Path> paths;
    public final transient ImmutableList<Path> missingendpoints;
    public final transient ImmutableMap<Integer, Extent> extents;
    /**
     * Set only by readObject and cleared when readResolve uses it.
     */
    private transient Supplier<Map> resolver = null;

    /**
     * Not serialized and never set by the constructor, so a deserialized Map has a null nickname.
     */
    public transient String nickname;
    public final transient Extent maxExtent;

    public Map(final List<Landmark> landmarks,
	    final List<Facility> facilities,
	    final List<Path> paths,
	    final List<Path> missingendpoints,
	    final java.util.Map<Integer, Extent> extents) {
	super();
	this.landmarks = landmarks == null ? ImmutableList.of() : ImmutableList.copyOf(landmarks);
	this.facilities = facilities == null ? ImmutableList.of() : ImmutableList.copyOf(facilities);
	this.paths = paths == null ? ImmutableList.of() : ImmutableList.copyOf(paths);
	this.missingendpoints = missingendpoints == null ? ImmutableList.of() : ImmutableList.copyOf(missingendpoints);

	// Key 1 is the extent of all landmarks, and key 2 covers only connected ones, matching
	// recalculateExtends.
	final Extent all = extents == null ? null : extents.get(Integer.valueOf(1));
	if(all != null) {
	    this.maxExtent = all;
	} else {
	    // recalculateExtends reads this.landmarks, so this must run after landmarks is assigned.
	    this.maxExtent = recalculateExtends().get(1);
	}

	if(extents == null || extents.isEmpty()) {
	    this.extents = ImmutableMap.of();
	} else {
	    this.extents = ImmutableMap.copyOf(extents);
	}
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
	// The write order here must match the read order in readObject.
	out.writeObject(new ArrayList<>(this.landmarks));
	out.writeObject(new ArrayList<>(this.facilities));
	out.writeObject(new ArrayList<>(this.paths));
	out.writeObject(new ArrayList<>(this.missingendpoints));

	// The extents written are recomputed from the landmarks, so only keys 1 and 2 survive a round
	// trip.
	out.writeObject(recalculateExtends());
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
	final List<Landmark> landmarks = (List<Landmark>) in.readObject();
	final List<Facility> facilities = (List<Facility>) in.readObject();
	final List<Path> paths = (List<Path>) in.readObject();
	final List<Path> missingendpoints = (List<Path>) in.readObject();
	final HashMap<Integer, Extent> extents = (HashMap<Integer, Extent>) in.readObject();

	// Final fields cannot be assigned in readObject, so building the Map is deferred to
	// readResolve.
	this.resolver = () -> {
	    this.resolver = null;
	    return new Map(landmarks, facilities, paths, missingendpoints, extents);
	};
    }

    private Object readResolve() throws ObjectStreamException {
	return this.resolver.get();
    }

    @Override
    public String toString() {
	return "[" + this.nickname + "::landmarks[" + this.landmarks.size()
		+ "]:facilities[" + this.facilities.size()
		+ "]:paths[" + this.paths.size()
		+ "]:missingendpoints[" + this.missingendpoints.size()
		+ "]:extents[" + this.extents.size()
		+ "]]";
    }

    /**
     * Every landmark widens extent 1, while extent 2 grows only with landmarks whose isConnected
     * is true, which includes every Facility.
     */
    private HashMap<Integer, Extent> recalculateExtends() {
	final HashMap<Integer, Extent> extents = new HashMap<>();

	final Extent all = new Extent();
	final Extent only = new Extent();
	for (final Landmark landmark : this.landmarks) {
	    all.include(landmark.position);
	    if (landmark.isConnected()) {
		only.include(landmark.position);
	    }
	}

	extents.put(1, all);
	extents.put(2, only);
	return extents;
    }
}
