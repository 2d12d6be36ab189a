/*
 * Models a map path as an ordered list of 3D points between a start and an end landmark. It
 * converts the points to and from a space-separated coordinate string, splits the path at a
 * waypoint or by length, and prepares height data for profiles and tooltips. Height handling is
 * lazy: heightmode stays -1 until parseHeightInformation classifies the points. correctHeight then
 * removes duplicate points, shifts measured altitudes toward the straight climb between the two
 * landmark altitudes, interpolates missing ones and caches min/max heights. reverse and
 * correctHeight both lock on the points list, and the transient height fields are rebuilt after
 * deserialization.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.Lists;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.tour.GradientColorScheme;
import de.elbelio.tourenplaner.common.tour.GradientProfileSection;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Debug;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * startPoint and endPoint are inherited from Pathlike, and the point list may or may not contain
 * their positions. For that reason many methods here compare points against the landmark positions
 * with small tolerances instead of assuming the first and last points are the landmarks.
 */
public class Path extends Pathlike implements Serializable {
	private static final Logger LOG = LoggerFactory.getLogger(Path.class);
	
	/**
	 * Final, but not necessarily private to this object: the protected constructor stores a
	 * caller's list as is, so edits made through this list reach whoever else holds it.
	 */
	protected final List<Position3D> points;
	
	/**
	 * Landmark ids kept separately from the Landmark objects; toStringFor prints them when the
	 * matching landmark is null, and -1 means not set.
	 */
	protected long startID = -1;
	protected long endID = -1;
	
	/**
	 * id stays -1 until assigned, for example by MapObjectIDProvider in splitAtWaypointNeu; laenge
	 * holds a stored length and is set through setLaengeForStored.
	 */
	protected long id = -1;
	protected double laenge = 0.;
	
	/**
	 * priority -1 and state 0 are the values that isMarked modes 4 and 5 treat as "no priority"
	 * and "no state".
	 */
	protected long priority = -1;
	protected long state = 0;
	
	/**
	 * heightmode is -1 (undetermined), 1 (no height information) or 2 (heights present), as the
	 * setHeightmode Javadoc describes. Read it through getHeightmode so that parsing is triggered
	 * when needed.
	 */
	protected int heightmode = -1;
	/**
	 * These transient fields are not restored on deserialization, and Java does not run this
	 * class's field initializers then. A read path therefore starts with 0, 0 and false here, not
	 * -1 and false, and with importVersionID 0.
	 */
	protected transient double maxheight = -1.;
	protected transient double minheight = -1.;
	protected transient boolean heightCorrected = false;
	/**
	 * Compared against the DrawSettings import version in isMarked modes 8 and 9.
	 */
	protected transient int importVersionID = -1;
	
	protected String name = null;
	protected String author = null;
	
   // Prozent der Punkte mit Höheninformation die nicht 0 sind
	transient double heightInfoRatio = 0.;
	
    /**
     * Created lazily by addAdditionalData; excludeFromRouting treats null and empty alike as "no
     * data".
     */
    protected HashMap<String, String> hsAdditionalInfo = null;


    public static final long serialVersionUID = 1L;

	/**
	 * Copies state, heightmode, author and name from the source. When the source is a Path, it
	 * also copies heightInfoRatio and heightCorrected. It does not copy id, priority, landmarks or
	 * ids.
	 */
	protected Path( Pathlike path, List<Position3D> knownList )
	{
		this.state = path.getState();
		this.heightmode = path.getHeightmode();
		if( path instanceof Path ){
			this.heightInfoRatio = ((Path)path).heightInfoRatio;
			this.heightCorrected = ((Path)path).heightCorrected;
		}
		this.author = path.getAuthor();
		this.name = path.getName();
		// knownList is kept by reference, not copied. splitToGivenDistance passes subList views of
		// its own points here, so each piece writes through to the source path.
		this.points = knownList==null? new ArrayList<Position3D>() : knownList;
	}
	
	public Path() {
		this.points = new ArrayList<Position3D>();
	
	}

	@Override
	public String toString() {
		return this.toStringFor( null);
	}

	/**
	 * Create a string representation of the path
	 * @param to the viewpoint; if this is non-null one of <code>startPoint</code> or <code>endPoint</code>; 
	 * if <code>to</code> is set to <code>startPoint</code>, the first and the last point will be swapped 
	 */
	@Override
	public String toStringFor( Landmark to ) {
		// first and last are null for an empty path; the equals checks below then compare a
		// landmark position with null.
		Position3D first = this.points.isEmpty() ? null : this.points.get(0); 
		Position3D last = this.points.isEmpty() ? null : this.points.get(this.points.size()-1);
		String link = "-";
		Landmark lastM = this.endPoint;
		Landmark firstM = this.startPoint;
		// Viewed from the start landmark, the points and the landmarks are both swapped, and the
		// arrow becomes "~>" instead of "->".
		if( to != null && to == firstM ){
			link = "~";
			Position3D tmp = last; last = first; first = tmp;
			Landmark tmpM = lastM; lastM = firstM; firstM = tmpM;
		}
		String idstr = this.getId()+"";
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(Debug.headString( idstr, 2)).append('~').append(Debug.tailString(idstr, 3)).append("[").append( this.points.size() ).append("]=");
		sb.append( firstM == null ? "(null:"+this.startID+")" : firstM.shortString() );
		// "!" marks a landmark whose position differs from the list point at that end.
		if( firstM != null && !firstM.position.equals( first ) )
			sb.append( "!" );
		sb.append(link).append(">");
		sb.append( lastM == null ? "(null:"+this.endID+")" : lastM.shortString() );
		if( lastM != null && !lastM.position.equals( last ) )
			sb.append( "!" );
		return sb.append("]").toString();
	}

	@Override
	public Landmark getStartPoint()
	{
		return this.startPoint;
	}

	@Override
	public void setStartPoint( Landmark startPoint )
	{
		this.startPoint = startPoint;
	}

	@Override
	public Landmark getEndPoint()
	{
		return this.endPoint;
	}

	@Override
	public void setEndPoint( Landmark endPoint )
	{
		this.endPoint = endPoint;
	}

	@Override
	public Position3D getFirstPosition() {
		// Returns null for an empty list.
		List<Position3D> points = this.getPoints();
		if( points == null || points.size() == 0 )
			return null;
		return points.get(0);
	}

	@Override
	public Position3D getLastPosition() {
		List<Position3D> points = this.getPoints();
		if( points == null || points.size() == 0 )
			return null;
		return points.get(points.size()-1);
	}

	/**
	 * Erzeugt einen HTML-String für gegebene Positionen
	 */
	@Override
	public Object[] getHTMLToolTipText( MatchPosition pointOnPath )
	{
		
		Object rc[]={null,null};
		// Only heightmode 2 gets the coloured gradient tooltip; getHeightmode may parse the
		// heights on this call.
		if (getHeightmode() != 2)
			return getNoHeightHtmlToolTip(rc);

		Profile profile = new Profile();
		// Builds a profile starting from the start landmark with 0.1 sections, then picks a
		// section by pathlen/100. For example, pathlen 250 gives index 2. The index is clamped to
		// the last section and to 0.
		profile.addPath( this,this.startPoint, 0.,true);
		List<GradientProfileSection> gradientprofile = profile.getGradientProfile(0.1,true);
		int idx = (int) (pointOnPath.pathlen / 100.);
		if (idx >= gradientprofile.size())
			idx = gradientprofile.size()-1;
		if (idx < 0)
			idx = 0;
		// For an empty profile the clamping gives -1, which is then raised to 0, so this check is
		// what prevents get(0) on an empty list.
		if (gradientprofile.size() == 0)
			return getNoHeightHtmlToolTip(rc);

		GradientProfileSection section = gradientprofile.get(idx);
		double gradient = Math.abs(section.getGradient());

		GradientColorScheme scheme = new GradientColorScheme();
		Color backgroundcolor = scheme.getColor(gradient);

		DecimalFormat fmt = new DecimalFormat("#,##0.0");

		// getRGB packs alpha into the top byte. For an opaque colour toHexString gives eight hex
		// digits, and substring(2) drops the alpha, leaving RRGGBB.
		String rgb = Integer.toHexString(backgroundcolor.getRGB());
		rgb = rgb.substring(2);

		StringBuilder sb = new StringBuilder();
		sb.append("<html><style type=\"text/css\">.atooltip {background-color:#");
		sb.append(rgb);
		Color forecolor;
		// Uses white text on backgrounds with little green and black text otherwise. For example,
		// a green component of 80 selects white.
		if (backgroundcolor.getGreen() < 100)
			forecolor = Color.WHITE;
		else
			forecolor = Color.BLACK;
		String foreground = Integer.toHexString(forecolor.getRGB());
		foreground = foreground.substring(2);
		// The "88" appended to the background's RRGGBB forms an eight-digit CSS colour with a
		// partly transparent alpha.
		sb.append("88;color:#").append(foreground);
		sb.append(";}</style><table class=\"atooltip\">");
		
		if (UserSettings.getInstance().key_TOOLTIP_SHOW_ID.getBoolean())
			sb.append("<tr><td colspan=\"2\"><b>").append( getId()).append("</td></tr>");
		
		sb.append("<tr><td>");
		sb.append( TPStrings.get("COMMON_ALTITIUDE") );
		sb.append(":</td><td>");
		sb.append(fmt.format(pointOnPath.position.getZ()) + " m");
		sb.append("</td></tr>");
		sb.append("<tr><td>");
		sb.append( TPStrings.get("COMMON_GRADIENT") );
		sb.append(":</td><td>");
		sb.append(fmt.format(gradient) + " %");
		sb.append("</td></tr></table>");
		sb.append("</html>");

		rc[0] = sb.toString();
		// rc[0] holds the HTML and rc[1] the absolute gradient in percent; the no-height variant
		// leaves rc[1] null.
		rc[1] = gradient;
		return rc;
	}

	/**
	 * With the ID setting on, this wraps the id and the no-height message in a small HTML table;
	 * otherwise it returns the plain message only. It fills rc[0] of the caller's array.
	 */
	private Object[] getNoHeightHtmlToolTip(Object rc[] )
	{
		if (UserSettings.getInstance().key_TOOLTIP_SHOW_ID.getBoolean())
		{
			StringBuilder sb=new StringBuilder();
			sb.append("<html><table>");
			sb.append("<tr><td><b>").append(getId()).append("</b></td></tr>");
			sb.append("<tr><td>").append(TPStrings.get("MSG_NOHEIGHTINFO")).append("</td></tr>");
			sb.append("</table></html>");
			rc[0]= sb.toString();
		}
		else
			rc[0]= TPStrings.get("MSG_NOHEIGHTINFO");
		return rc;
	}

	@Override
	public long getId() {
		return this.id;
		
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public void setLaengeForStored(double laenge) {
		this.laenge = laenge;
	}
	
	@Override
	public long getPriority() {
		return this.priority;
	}
	
	public void setPriority(long priority) {
		this.priority = priority;
	}

	@Override
	public long getState() {
		return this.state;
	}
	
	public void setState(long state) {
		this.state = state;
	}
	
	/**
	 * Passes the landmark positions so the parsed list starts and ends exactly at the attached
	 * landmarks. A missing landmark contributes nothing at that end.
	 */
	public void setKoordinaten( String koordinaten )
	{
		Position3D startpos=null;
		Position3D endpos=null;
		Landmark mark = this.getStartPoint();
		if( mark != null )
			startpos = mark.getPosition();
		mark = this.getEndPoint();
		if( mark != null )
			endpos = mark.getPosition();
		this.setPointsFromKoordinatenString(koordinaten,  null, startpos, endpos );
	}
	
	/**
	 * Parses one point with a space separator. A parse failure prints the stack trace and adds
	 * nothing.
	 */
	public void addPoint( String koordinaten )
	{
		try {
			Position3D next = new Position3D(koordinaten," ") ;
			this.add( next, null );
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
	}

	
	@Override
	public boolean add( Position3D o, List<Position3D> pointlist ) {
		if( pointlist == null )
			return this.points.add(o);
		return pointlist.add(o);
	}

	@Override
	public boolean replace( Position3D objToReplace, Position3D objReplace, List<Position3D> pointlist )
	{
		Position3D obj = null;
		if( pointlist == null ){
			int idx = this.points.indexOf(objToReplace);
			if( idx == -1 )
				return false;
			obj = this.points.set(idx, objReplace );
		}else{
			int idx = pointlist.indexOf(objToReplace);
			if( idx != -1 )
				obj = pointlist.set(idx, objReplace );
		}
		return obj != null;
	}

	@Override
	public List<Position3D> getPoints() {
		return this.points;
	}

	@Override
	public List<Position3D> getPointsDirected( Landmark from ) {
		final List<Position3D> rc = this.getPoints();
		if( from == null || rc.size() < 2 )
			return rc;
		Position3D posfrom =  from.getPosition();
		Position3D pos1 = rc.get( 0 );
		Position3D pos2 = rc.get( rc.size()-1 );
		double dist1 = CoordinateUtils.getCoordDistance(posfrom, pos1);
		double dist2 = CoordinateUtils.getCoordDistance(posfrom, pos2);
		if( dist2 < dist1 )
			return Lists.reverse( rc );
		else
			return rc;
	}

	/**
	 * Matches the landmark ids in either direction. mark1 and mark2 must be non-null once both
	 * landmarks are set.
	 */
	public boolean connects( Landmark mark1, Landmark mark2 )
	{
		if (startPoint == null || endPoint == null)
			return false;
		return (
			(startPoint.getId() == mark2.getId() && endPoint.getId() == mark1.getId()) ||
		    (startPoint.getId() == mark1.getId() && endPoint.getId() == mark2.getId()) );
	}

	@Override
	public void setPointsFromKoordinatenString( String koordinaten, List<Position3D> pointlist ) {
		this.setPointsFromKoordinatenString(koordinaten, pointlist, null, null );
	}
	
	@Override
	public void setPointsFromKoordinatenString( String koordinaten, List<Position3D> pointlist, Position3D start, Position3D end ) {
		if (koordinaten == null)
			return;
		
		int count = 0;
		Position3D next = null;
		if( start != null )
			this.add( start, pointlist );
		
		try {
			StringTokenizer tok = new StringTokenizer(koordinaten," ");
			while(tok.hasMoreTokens()){
				String s = tok.nextToken();
				s=s.trim();
				if (s.length() == 0)
					continue;
				next = new Position3D(s) ;
				// Start has already been added, so the first parsed point is dropped when it lies
				// within coordinate distance 0.001 of start.
				if( count == 0 && start != null ){
					double dist =  CoordinateUtils.getCoordDistance( start, next );
					if( dist >= 0.001 )
						this.add( next, pointlist );
				}else
					this.add( next, pointlist );
				count++;
			}
		}catch (Exception e) {
			try
			{
				StringTokenizer tok = new StringTokenizer(koordinaten,"\n");
				while(tok.hasMoreTokens())
				{
					String s = tok.nextToken();
					s=s.trim();
					if (s.length() == 0)
						continue;
					next = new Position3D(s) ;
					if( count == 0 && start != null ){
						double dist =  CoordinateUtils.getCoordDistance( start, next );
						if( dist >= 0.001 )
							this.add( next, pointlist );
					}else
						this.add( next, pointlist );
					count++;
				}
			}catch (Exception e2) {
				e2.printStackTrace();
				System.out.println("#### Exception für Path: "+getId());
			}
		}	
		// When the last parsed point is within 0.001 of end, it is replaced by end. Otherwise end
		// is appended. With nothing parsed, end is simply appended.
		if( end != null )
		{
			if( next != null ){
				double dist =  CoordinateUtils.getCoordDistance( end, next );
				if( dist < 0.001 )
					this.replace( next, end, pointlist );
				else
					this.add( end, pointlist );
			}else
				this.add( end, pointlist );
		}
	}
	
	/**
	 * Locks on the same list object as correctHeight so the two don't interleave. startPoint and
	 * endPoint stay as they are.
	 */
	public void reverse()
	{
		synchronized( this.points ) {
			Collections.reverse( this.points );
		}
	}
	
	@Override
	public String getPointsAsKoordinatenString() {
		StringBuilder rc = new StringBuilder( 100 );
		List<Position3D> points = this.getPoints();
		// The pattern keeps one to six decimals without grouping. For example, 8.5 gives "8.5" and
		// 8.1234567 gives "8.123457". The replaceAll turns a locale's decimal comma into a dot.
		DecimalFormat fmtPosition = new DecimalFormat("##0.0#####");
		for( Iterator<Position3D> iter = points.iterator(); iter.hasNext();  ) {
			if( rc.length() > 0 )
				rc.append( ' ' );
			Position3D point = iter.next();
			rc.append(  fmtPosition.format( point.getX() ).replaceAll(",", ".") );
			rc.append( ',' );
			rc.append(  fmtPosition.format( point.getY() ).replaceAll(",", ".") );
			rc.append( ',' );
			String s = fmtPosition.format( point.getZ() ).replaceAll(",", ".");
			rc.append( s );
		}
		return rc.toString();
	}
	
	@Override
	public String getName()
	{
		return this.name;
	}
	
	public void setName( String name )
	{
		this.name = name;
	}
	
	@Override
	public String getAuthor()
	{
		return this.author;
	}
	
	public void setAuthor( String author )
	{
		this.author = author;
	}

	@Override
	public long getStartID() {
		return this.startID;
	}

	public void setStartID(long startID) {
		this.startID = startID;
	}

	@Override
	public long getEndID() {
		return this.endID;
	}

	public void setEndID(long endID) {
		this.endID = endID;
	}

	@Deprecated
	public List<Path> splitAtWaypointNeu(Landmark item) {
		boolean bHabeHeight = getHeightmode()== 2;

		this.correctHeight();	
		final List<Path> paths = new ArrayList<Path>();	
		List<Position3D> points = this.getPoints();
		Path path1 = new Path( this, null );
		Path path2 = new Path( this, null );
		List<Position3D> points1 = path1.getPoints();
		List<Position3D> points2 = path2.getPoints();
		

		 path1.setStartPoint( this.getStartPoint() );
		 path2.setStartPoint( this.getStartPoint() );
		 path1.setEndPoint(   this.getEndPoint() );
		 path2.setEndPoint(   this.getEndPoint() );
		 
		 // Needs at least one point: with an empty list the array size is -1 and the allocation
		 // throws. Each distance is measured against a temporary two-point Path through
		 // getMinimalDistance.
		 double distances[] = new double[points.size()-1];
		 for( int i=0; i < distances.length; i++ )
		 {
			 Path test = new Path();
			 List<Position3D> testpoints = test.getPoints();
			 
			 testpoints.add( points.get(i) );
			 testpoints.add( points.get(i+1) );
			 distances[i] = test.getMinimalDistance( item.getPosition() );
			 
		 }
		 double minDistance = Double.MAX_VALUE;
		 int idxMinDistance = -1;
		 for( int i=0; i < distances.length; i++ )
		 {
			 if( distances[i] < minDistance )
			 {
				 minDistance = distances[i];
				 idxMinDistance = i;
			 }
		 }
		 
		 if( idxMinDistance != -1 )
		 {
			 Position3D startpos = this.getStartPoint().getPosition();
			 Position3D endpos = this.getEndPoint().getPosition();
	
			 points1.add( startpos );
			 
			 // Points from 0 to the closest segment's first index go to path1. Index 0 is skipped
			 // when it coincides with the start landmark, which has just been added.
			 for( int i=0; i <= idxMinDistance; i++ )
			 {
				 if( i!= 0 || !(CoordinateUtils.getRealDistance(points.get(i), startpos) < 1.e-8))
					 points1.add( points.get(i) );
			 }
			 // Ich habe alle Punkte vor der minimalen Annäherung
			 
			 points1.add( item.getPosition() );
			 // The halves first copy both landmarks; here path1 is re-ended and path2 re-started
			 // at item so they meet at the waypoint.
			 path1.setEndPoint( item );
			 path2.setStartPoint( item );
			 
			 points2.add( item.getPosition() );
			 for( int i = idxMinDistance + 1; i < points.size(); i++ )
			 {
				  points2.add( points.get( i ) );
				  if ( i == points.size()-1 && CoordinateUtils.getRealDistance(points.get(i), endpos) < 1.e-8 )
					  continue;
			 }
			 points2.add( endpos );
		 }
		if( points2.size() > 0 ){
			paths.add( path1 );
			paths.add( path2 );
			// startID and endID are taken from the landmarks now attached, so path1 ends and path2
			// starts with item's id.
			path1.setId( MapObjectIDProvider.getNextPathID() );
			path2.setId( MapObjectIDProvider.getNextPathID() );
			path1.startID = path1.getStartPoint().getId();
			path1.endID = path1.getEndPoint().getId();
			path2.startID = path2.getStartPoint().getId();
			path2.endID = path2.getEndPoint().getId();
			path1.setLaengeForStored( path1.lengthInKmPrecise() );
			path2.setLaengeForStored( path2.lengthInKmPrecise() );
			
			//Höhe für Waypoint bestimmen
			if( item.getAltitude() < 1.e-3 )
			{
				// Interpolates item's altitude between the two points of the chosen segment,
				// weighted by item's distance to each. For example, heights 100 and 130 at
				// distances 10 and 20 give 100 + 30*10/30 = 110.
				Position3D posHeight1 = points.get(idxMinDistance);
				Position3D posHeight2 = points.get(idxMinDistance+1);
				double dist1 = 0;
				double dist2 = 0;
				dist1 = CoordinateUtils.getRealDistance(item.getPosition(), posHeight1);
				dist2 = CoordinateUtils.getRealDistance(item.getPosition(), posHeight2);
				double height1 = posHeight1.getZ();
				double height2 = posHeight2.getZ();
				// Without height data, it instead interpolates between the landmark altitudes,
				// weighted by the lengths of the two halves.
				if( getHeightmode() != 2 )
				{
					dist1 = path1.getLaenge();
					dist2 = path2.getLaenge();
					height1 = this.getStartPoint().getAltitude();
					height2 = this.getEndPoint().getAltitude();
				}
				
				double newHeight = height1 + (height2 - height1)*dist1/(dist1+dist2);
				item.setAltitude( newHeight );
			}
			//Höhe gefunden
			
			if (!bHabeHeight) {
				// Clears the heights that correctHeight interpolated, so a path that had no height
				// data doesn't gain any through the split.
				path1.setHeightToZero();
				path2.setHeightToZero();
			}
		}else
			return null;
		return paths;
	}
	
	/**
	 * Splits the path at waypoints.
	 * Adds the new Waypoint to each path if miss position is below threshold 
	 */
	public List<Path> splitAtWaypoint(Landmark item)
	{
		// Splits at every point within real distance 1e-2 of item. Such points are replaced by a
		// new 2D copy of item's position in both halves, and later points go to path2. Pieces are
		// new Paths without name, author or id. Call prepareSplitAtWaypoint first so that a
		// matching point exists.
		final List<Path> paths = new ArrayList<Path>();	
		List<Position3D> points = this.getPoints();
		Path path1 = new Path();
		Path path2 = new Path();
		List<Position3D> points1 = path1.getPoints();
		List<Position3D> points2 = path2.getPoints();

		path1.setStartPoint( this.getStartPoint() );
		path2.setStartPoint( this.getStartPoint() );
		path1.setEndPoint(   this.getEndPoint() );
		path2.setEndPoint(   this.getEndPoint() );
		
		boolean bHabeSplit = false;
		for( int i=0; i < points.size(); i++ )
		{
			Position3D pos = points.get(i);
			double dist = CoordinateUtils.getRealDistance(pos,item.getPosition());
			if( dist < 1e-2 )
			{
				bHabeSplit = true;
				Position3D newpos = new Position3D( item.getPosition().getX(), item.getPosition().getY() );
				path1.setEndPoint(item);
				path2.setStartPoint(item);
				points1.add(newpos);
				points2.add(newpos);
			}else if( ! bHabeSplit )
				points1.add(pos);
			else
				points2.add(pos);
		}
		// points2 only gets entries once a matching point was found, so null means item lies on
		// none of the points.
		if( points2.size() > 0 ){
			paths.add( path1 );
			paths.add( path2 );
			return paths;
		}
			return null;
	}
	
	/** Inserts the position of the given point into this path: 
	 * if the point nearest to it lies exactly on an existing point, that point is replaced,
	 * if it lies on a segment, the position is inserted between the segment's points.
	 * @param item the point to insert  
	 * @see #splitAtWaypoint(Landmark)
	 */
	public void prepareSplitAtWaypoint(Landmark item) {
		// Exceptions, for example from findClosestNear, are printed and swallowed, leaving the
		// list unchanged.
		try
		{
			// Anforderung: item hat nur x,y und einen Namen
			Point2D.Double point = item.getPosition();
			Point2D.Double nearest = this.findClosestNear( point, null );
			int idxbefore = -1;
			int idxafter = -1;
			int idxat = -1;
			List<Position3D> points = this.getPoints();
			// Erst mal prüfen, ob das gesuchte genau auf einem der Punkte liegt:
			for (int i = 1; i < points.size() && idxat == -1 && idxbefore == -1 && idxafter == -1; i++)
			{
				// The scan starts at i = 1, so an exact hit is only detected on points from index
				// 1 on. It stops at the first exact hit or segment hit.
				Position3D pos1 = points.get(i - 1);
				Position3D pos2 = points.get(i);
				if (CoordinateUtils.getCoordDistance(pos2, nearest) < 1.e-12)
					idxat = i;
				else
				{

					// y = y1 + (y2-y1)/(x2-x1) * (x-x1) ist die Gerade
					double m = (pos2.getY() - pos1.getY()) / (pos2.getX() - pos1.getX());
					// testy is the segment line's y at nearest's x. A hit needs nearest within
					// 1e-5 of that line and inside the segment's bounding extent.
					double testy = pos1.getY() + m * (nearest.getX() - pos1.getX());
					Extent ext = new Extent();
					ext.include(pos1);
					ext.include(pos2);
					if (Math.abs(nearest.getY() - testy) < 1.e-5 && ext.contains(nearest))
					{
						idxbefore = i - 1;
						idxafter = i;
					}
				}
			}
			// Ausführung:
			if (idxat != -1)
			{
				// Genau übernehmen:
				Position3D pos = points.get(idxat);
				// Puts item's position in place of the point that equals the nearest point. A
				// segment hit instead inserts it at idxafter, so the list grows by one.
				points.set(idxat, item.getPosition());
			} else if (idxbefore != -1 && idxafter != -1)
				// Eingefügt:
				points.add(idxafter, item.getPosition());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}




	/**
	 * Correct the height of the path
	 */
	@Override
	public void correctHeight() {
		// Runs once per object: heightCorrected stops repeats and is transient, so a deserialized
		// path corrects again. Without both landmarks nothing happens and maxheight and minheight
		// keep their values.
		if (heightCorrected || (startPoint == null || endPoint == null))
			return;
		synchronized (points) {
			if(heightmode==-1)
			{
				LOG.debug("Correct height Path {}: count {}",getId(),points.size()); 
				parseHeightInformation();
			}
			// The total length is read before removeDuplicatePoints changes the list; it is later
			// used as the distance from start to end landmark.
			double totaldistance = this.lengthInMetersUnrounded();
			{
				double distanceFirstWithAltitude=Double.MAX_VALUE;
				double distanceLastWithAltitude=Double.MAX_VALUE;
				double firstAltitude=Double.MAX_VALUE;
				double lastAltitude = Double.MAX_VALUE;
				int indexFirstWithAltitude=-1;
				int indexLastWithAltitude=-1;

				Position3D lastpos = startPoint.getPosition();
				double dist = 0;

				try
				{
					// A failure here is logged and correction continues on the unmodified list.
					removeDuplicatePoints( this.startPoint, this.endPoint );
				}
				catch (Exception e1)
				{
					LOG.error("Fehler in removeDuplicatePoints: {}", getId() );
					e1.printStackTrace();
				}
				
				// 1. Können alle doppelten Punkte Höhen zugeordnet bekommen?
				for (int i=0;i < points.size();i++)
				{
					Position3D pos = points.get(i);

					// 1.1 durchrechnen
					double singledistance = CoordinateUtils.getRealDistance(pos, lastpos);
					dist += singledistance;

					// lastpos stays at the start landmark in this loop, so this tests points after
					// the first that sit on the start position. Such a point loses its height when
					// the nearest earlier point with a height is at that same spot.
					if (i > 0 && (
							singledistance < 1.e-8))
					{
						// Liegt der Punkt genau auf dem letzten Punkt mit Höhe, wird seine Höhe auf 0 gesetzt
						double distToLastWithHeight = 0.;
						for (int j=i-1; j >= 0;j--)
						{
							Position3D pos2 = this.points.get(j);
							distToLastWithHeight += CoordinateUtils.getRealDistance(pos, pos2);
							if (pos2.getZ() > 1.e-8)
							{
								if (distToLastWithHeight < 1.e-8)
									pos.setZ(0);
								break;  
							}
						}
					}
				}
				
				// 2. Anfangswerte bestimmen
				dist = 0;
				// Walks from the start landmark to find the first point with a height and its path
				// distance. Points still on the start position are skipped, so the landmark's own
				// point is not taken as the first measured height.
				for (int i=0;i < points.size();i++)
				{
					Position3D pos = points.get(i);

					dist += CoordinateUtils.getRealDistance(pos, lastpos);
					if (dist < 1.e-8)
						continue;
					if (pos.getZ() > 1.e-8)
					{
						distanceFirstWithAltitude = dist;
						firstAltitude = pos.getZ();
						indexFirstWithAltitude = i;
						break;
					}
					lastpos = pos;
				}

				dist = 0;
				lastpos = endPoint.getPosition();

				// The same search from the end landmark backwards gives the last point with a
				// height and its distance measured from the end.
				for (int i=points.size()-1; i >= 0;i--)
				{
					Position3D pos = points.get(i);

					// 1.1 durchrechnen
					dist += CoordinateUtils.getRealDistance(pos, lastpos);
					if (dist < 1.e-8)
						continue;
					if (pos.getZ() > 1.e-8)
					{
						distanceLastWithAltitude = dist;
						lastAltitude = pos.getZ();
						indexLastWithAltitude = i;
						break;
					}
					lastpos = pos;
				}			
			
				// Es gibt einen Fehler, zwischen last und first liegt noch ein Bereich.
				// Wenn dieser Bereich echt positiv ist, muss man nun die Höhe korrigieren

				// Faktor, der die Gradiente angibt
				if( indexFirstWithAltitude != -1 && Math.abs(distanceLastWithAltitude - distanceFirstWithAltitude) > 1.e-6
						&& startPoint.getAltitude() > 0.0 && endPoint.getAltitude() > 0.0){
					// Compares the measured heights with a straight climb from start to end
					// landmark. For example, with altitudes 100 and 200 over 1000, the gradient is
					// 0.1. A first measured height of 125 at 100 expects 110, so its correction is
					// 15. A last height of 180 at 900 expects 190, so its correction is -10.
					double totalclimb = (endPoint.getAltitude() - startPoint.getAltitude());
					double gradient = totalclimb / ((double) (totaldistance));

					double correctionForFirstWithHeight = firstAltitude - (startPoint.getAltitude() + distanceFirstWithAltitude *gradient);
					double correctionForLastWithHeight = lastAltitude - (startPoint.getAltitude() + (totaldistance-distanceLastWithAltitude) *gradient);
					
					dist = 0;
					lastpos = null;;
					
					// disthelp is the stretch between the first and last measured points. The
					// correction blends linearly from the first offset to the last one: halfway in
					// the example it is 15*0.5 - 10*0.5 = 2.5. It is subtracted only from points
					// that have a height.
					double disthelp = totaldistance - distanceLastWithAltitude - distanceFirstWithAltitude;
					for (int i = indexFirstWithAltitude;i <= indexLastWithAltitude;i++)
					{
						Position3D pos = points.get(i);
						double correction = correctionForFirstWithHeight * (disthelp - dist) / disthelp + correctionForLastWithHeight * dist / disthelp;
						if (pos.getZ() > 1.e-8)
							pos.setZ((pos.getZ() - correction));
						if (lastpos != null)
							dist += CoordinateUtils.getRealDistance(pos, lastpos);
						lastpos = pos;
					}
				}
			}			
			
			// Fehlende Höhen werden zwischen den bekannten Höhen interpoliert
			{
				// Fills points without height by linear interpolation between the previous known
				// height, which starts at the start landmark at distance 0, and the next point
				// with a height further along.
				double dist = 0;
				Position3D lastpos = startPoint.getPosition();

				double lastheight = startPoint.getAltitude();
				double lastheightdist = 0;
				for (int i = 0;i < points.size();i++)
				{
					Position3D pos = points.get(i);
					dist += CoordinateUtils.getRealDistance(pos, lastpos);
					double nextheightdist = dist;
					double nextheight = 0.0;
					Position3D lastpos2 = pos;

					// Wenn es keine Höheninformation gibt...
					if (pos.getZ() < 1.e-8)
					{
						for (int j = i + 1;j < points.size() && nextheight < 1.e-8;j++)
						{
							Position3D pos2 = points.get(j);
							nextheightdist += CoordinateUtils.getRealDistance(pos2, lastpos2);
							if (pos2.getZ() > 1.e-8)
								nextheight = pos2.getZ();
							lastpos2 = pos2;
						}
						// wenn nextheight bei Null verbleibt, muss ein Endpunkt her:
						if (nextheight < 1.e-8)
						{
							// With no later measured point, the end landmark's altitude at the
							// total distance is the target. If that altitude is 0 too, the point
							// stays at 0.
							nextheight = endPoint.getAltitude();
							nextheightdist = totaldistance;
						}
						if (nextheight > 1.e-8)
						{
							// For example, height 100 at distance 0 and 120 at 200 give a gradient
							// of 0.1, so a point at 50 gets 105. A zero span yields NaN, which is
							// not stored.
							double gradient = (nextheight - lastheight) / (nextheightdist - lastheightdist);
							double height = lastheight + gradient * (dist - lastheightdist);
							if (!Double.isNaN(height))
								pos.setZ(height);
						}
					} else
					{
						lastheight = pos.getZ();
						lastheightdist = dist;
					}
					lastpos = pos;
				}
			}
			// Caches min/max from the corrected heights before marking the path as corrected.
			setMinMaxHeight();
			this.heightCorrected = true;
		}
	}

	/**
	 * Gets a profile for the given direction
	 * 
	 * @param begin first Waypoint to lookup path
	 * @return double[][] z[i][0] holds the distance from the first waypoint, and z[i][1] holds the
	 *         height (in meters)
	 */
	@Override
	public double[][] getProfile(Landmark begin, boolean bCorrectHeight) {
		// Returns rows of [distance from begin / 1000, height]. It returns null if begin is null
		// or the path has no points.
		double rc[][] = null;
		Landmark start = startPoint;
		if (start == null)
		{
			start = begin;
		}

		boolean bDebug = false;
		DecimalFormat fmtDebug = null;
		DecimalFormat fmtDebug2 = null;
		
		// With bCorrectHeight set, the rows use heights corrected in place, which also changes
		// this path's points.
		if (bCorrectHeight)
			this.correctHeight();

		Landmark end = endPoint;
		if (end == null)
		{
			// Without an end landmark, a temporary Ort at the last point stands in for it.
			Position3D pos = this.getPoints().get(this.getPoints().size()-1);
			end = new Ort( new Position3D(pos.getX(),pos.getY(), pos.getZ() ) );
			end.setName("Ende");
		}

		if (begin == null)
			return null;
		
		List<Position3D> pathpoints = points;
		// Landmarks are compared by id. When begin is not the start, a reversed copy is walked and
		// the stored list is left in order.
		if (begin.getId() != start.getId())
		{
			pathpoints = new ArrayList<Position3D>(points.size());
			for (int j = points.size()-1; j >= 0;j--)
				pathpoints.add(points.get(j));
			end = start;
			start = end;
		}

		int pointcount = pathpoints.size();
		if (pointcount <= 0)
			return null;
		// The array has one row per point, but only points with a height that don't sit on begin's
		// or end's position fill a row. The remaining rows stay {0, 0}, and callers get them too.
		rc = new double[pointcount][2];
		double dist = 0;
		Position3D lastpos = begin.getPosition();
		int j = 0;

		for (int i = 0;i < pathpoints.size();i++)
		{
			Position3D pos = pathpoints.get(i);

			double distFirst = 0;
			if (begin != null)
				distFirst = CoordinateUtils.getRealDistance(pos, begin.getPosition());
			double distLast = 0;
			if (end != null)
				distLast = CoordinateUtils.getRealDistance(pos, end.getPosition());
			dist += CoordinateUtils.getRealDistance(pos, lastpos);

			if (distFirst > 1.e-8 && distLast > 1.e-8 && Math.abs(pos.getZ()) > 1.e-8)
			{
				rc[j][0] = dist / 1000.;
				rc[j][1] = pos.getZ();
				j++;
			}

			lastpos = pos;
		}
		if (end != null)
		{
			dist += CoordinateUtils.getRealDistance(end.getPosition(), lastpos);
		}
		
		return rc;
	}
	

	/**
	 * Check all points in the path, if it contains height informations and which one they are
	 */
	public void parseHeightInformation() {
		// Starts from "no height" and upgrades to 2 if any point not lying on a landmark position
		// has a height.
		this.heightmode = 1;
		int countWithHeight = 0;
		int count3200Corr = 0;
		for (Position3D pos : points) {
			if ((startPoint != null && CoordinateUtils.getCoordDistance(startPoint.getPosition(), pos) < 1.e-8)
						|| (endPoint != null && CoordinateUtils.getCoordDistance(endPoint.getPosition(), pos) < 1.e-8)) {
				continue;	
			} else {
				if (pos.getZ() > 1.e-8) {
					countWithHeight++;
				} else if(pos.tryAltitudeCorrection()) {
					countWithHeight++;
					count3200Corr++;
				}
			}
		}
		
		if (countWithHeight > 0)
		{
			heightmode = 2;
			// heightInfoRatio is a percentage with one decimal. For example, 37 of 40 points gives
			// (int)(925 + 0.5)/10 = 92.5. The divisor includes landmark points that the count
			// skipped.
			heightInfoRatio = (int)(countWithHeight*1000.0/points.size()+0.5)/10.0;
		}
		
		if (count3200Corr > 0) {
			LOG.info("Altitude > 3276.8 corrected path {}: {} items", this.getId(), count3200Corr);
		}
		
		setMinMaxHeight();
	}
	
	@Override
	public void setMinMaxHeight() {
		// Heights of points on a landmark position and zero heights are ignored. Without any
		// usable height both values end at -1.
		maxheight = -1.;
		minheight = Double.MAX_VALUE;
		for (Position3D pos : points) {
			if ((startPoint != null && 
							CoordinateUtils.getCoordDistance(startPoint.getPosition(), pos) < 1.e-8)
					|| (endPoint != null && 
							CoordinateUtils.getCoordDistance(endPoint.getPosition(), pos) < 1.e-8))
				continue;
			else {
				if (Math.abs(pos.getZ()) > 1.e-8) {
					maxheight = Math.max(maxheight, pos.getZ());
					minheight = Math.min(minheight, pos.getZ());
				}
			}
		}
		if (minheight == Double.MAX_VALUE)
			minheight = -1.;
	}

	/**
	 * Set the height mode
	 * 
	 * @param heightmode -1 = height is undetermined, 1 = no height information, 2 = ok
	 */
	public void setHeightmode(int heightmode) {
		this.heightmode = heightmode;
	}

	/**
	 * Returns the height mode, determining it first if it is still undetermined
	 * 
	 * @return 1 = no height information, 2 = ok
	 */
	@Override
	public int getHeightmode() {
		// The first call classifies the points and also sets min/max height.
		if (heightmode == -1)
			parseHeightInformation();			

		return heightmode;
	}

	@Override
	public double getMaxheight() {
		// While heightmode is undetermined, the full correctHeight runs rather than just
		// parseHeightInformation. Without landmarks it returns early, and the cached values are
		// returned as they are.
		if (this.heightmode == -1) {
			correctHeight();
		}
		return maxheight;
	}
	
	@Override
	public double getMinheight() {
		if (this.heightmode == -1) {
			correctHeight();
		}
		return minheight;
	}
	
	/**
	 * Delete all height informations for the path
	 */
	public void setHeightToZero() {
		// Resetting heightmode to -1 makes the next getHeightmode parse again, so mode 2 is not
		// kept after the heights are erased.
		for (Position3D pos : points) {
			pos.setZ(0.0);
		}
		heightmode = -1;
	}

	public void dump() {
	}

	@Override
	public boolean isMarked( int markmode, DrawSettings markSettings ) {
		// Mode 0 marks nothing. Modes 1, 2, 3 and 7 go through getHeightmode, so they may trigger
		// height parsing on first use, and unknown modes return false.
		if( markmode == 0 )
			return false;
		
		if( markmode == 2 ){
			// no height info
			int hasheight = this.getHeightmode();
			if( hasheight == 1 ){
				return true;
			}
		}else if( markmode == 1 ){
			// height info
			int hasheight = this.getHeightmode();
			if( hasheight == 2 ){
				return true;
			}
		}else if( markmode == 3 ){
			// height info and no author
			int hasheight = this.getHeightmode();
			if( hasheight == 2 && ( author == null || author.length()==0 ) ){
				return true;
			}
		}else if( markmode == 7 ){
			// no height info and no author
			int hasheight = this.getHeightmode();
			if( hasheight == 1 && ( author == null || author.length()==0 ) ){
				return true;
			}
		}else if( markmode == 4 ){
			//no priority 
			if( this.priority == -1 ){
				return true;
			}
		}else if( markmode == 5 ){
			//no state 
			if( this.state == 0 ){
				return true;
			}
		}else if( markmode == 6 ){
			//user
			if( this.author != null && this.author.length() > 0 
					&& this.author.equals(markSettings.getMarkAuthor()) ){
				return true;
			}
		}else if( markmode == 8 ){
			//Version ID since
			if( this.importVersionID >= markSettings.getMarkMinImportedVersion() ){
				return true;
			}
		}else if( markmode == 9 ){
			//Version ID up to

			if( this.importVersionID <= markSettings.getMarkMinImportedVersion() ){
				return true;
			}
		}else if( markmode == 10 ){
			// paths in the current radius
			if( TourenplanerApp.getApplicationInstance().hsPathsInRadius.contains( this) ){
				return true;
			}
		}else if( markmode == 11 ){
			if( this.excludeFromRouting() )
			{
				return true;
			}
		}else if( markmode == 12 ){
			if( this.getOneWay() != 0 )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores an additional key/value pair for this path
	 * 
	 * @param key
	 * @param val
	 */
	public void addAdditionalData(String key, String val)
	{
		// A repeated key overwrites the earlier value.
		if (hsAdditionalInfo == null)
			hsAdditionalInfo = new HashMap<String, String>();
		hsAdditionalInfo.put(key, val);
	}
	
	
	@Override
	public short getOneWay() {
		// Path itself reports no one-way, forbidden, cobblestone or ferry flag, so isMarked mode
		// 12 is false for a plain Path.
		return 0;
	}

	@Override
	public short getForbidden() {
		return 0;
	}

	@Override
	public short getCobblestone() {
		return 0;
	}

	@Override
	public boolean excludeFromRouting()
	{
		// Only the exact value "1" for this key excludes the path.
		if( hsAdditionalInfo == null || hsAdditionalInfo.size() == 0 )
			return false;
		String val = hsAdditionalInfo.get("EXRT");
		return "1".equals(val);
	}
	
	@Override
	public short getFerry()
	{
		return 0;
	}

	public boolean isChanged( Path refPath )
	{
		// Compares state, priority, author (two nulls are equal) and the number of points.
		// Coordinates are not compared, so moved points with the same count read as unchanged.
		if( refPath.getState() != this.state )
			return true;
		if( refPath.getPriority() != this.priority )
			return true;
		String refauthor = refPath.getAuthor();
		if( refauthor != null || this.author != null ){
			if( refauthor != null && this.author != null ){
				if( !refauthor.equals( this.author ))
					return true;
			}else if( refauthor != null || this.author != null ){
				return true;				
			}
		}
		List<Position3D> refpoints = refPath.getPoints();
		return this.points.size() != refpoints.size();
	}

	public double getHeightinfoRatio()
	{
		return this.heightInfoRatio;
	}
	
	public double[] getSteps()
	{
		return getSteps(20.);
	}
	
	// Liefert die Distanz und die Steigung der ersten Stelle, an der +-maxGradient überschritten wird
	public double[] getSteps( double maxGradient )
	{
		// Returns {-1, 0} when no step is found. Otherwise it returns {distance in km up to the
		// end of the offending segment, gradient in percent}.
		double[] rc = new double[]{-1,0};
		double totaldist = 0;
		
		int idxStart = 1;
		int idxEnd = this.points.size();
		// When the first point coincides with the start landmark by the test below, idxStart 2
		// skips the segment that starts at index 0. idxEnd does the same for the segment at the
		// end landmark.
		if( this.startPoint != null && this.points.size() > 0 ){
			Position3D startpos = this.startPoint.getPosition();
			Position3D firstpos = this.points.get( 0 );
			if( startpos.getX() == firstpos.getX() && startpos.getX() == firstpos.getX() && startpos.getX() == firstpos.getX() )
				idxStart = 2;
		}
		if( this.endPoint != null && this.points.size() > 0 ){
			Position3D endpos = this.endPoint.getPosition();
			Position3D lastpos = this.points.get( this.points.size() -1 );
			if( endpos.getX() == lastpos.getX() && endpos.getX() == lastpos.getX() && endpos.getX() == lastpos.getX() )
				idxEnd = this.points.size()-1;
		}
		
		for( int i=idxStart; i < idxEnd; i++ ){
			Position3D pos = this.points.get( i-1 );
			Position3D pos2 = this.points.get( i );
			// The segment length is in km; it is added to the total before the short-segment
			// check, so skipped segments still count toward rc[0].
			double dist = CoordinateUtils.getRealDistance( pos.getY(), pos.getX(), pos2.getY(), pos2.getX() ) / 1000.;
			totaldist += dist;
			if( dist < 1.e-5 )
				continue;
			if( pos2.getZ() != 0 && pos.getZ() != 0 ){
				// Height difference in metres over length in km, times 0.1, gives percent. For
				// example, 30 m over 0.1 km gives 30, which exceeds the default of 20.
				double gradient = 0.1 * (pos2.getZ()-pos.getZ()) / dist;
				if( gradient > maxGradient || gradient < -maxGradient ){
					rc[0] = totaldist;
					rc[1] = gradient;
					return rc;
				}
			}
		}
		return rc;
	}

	/**
	 * Entfernt aufeinanderfolgende Punkte an derselben Stelle
	 */
	public void eliminateDuplicatePoints() {
		Position3D pos = null, pos2 = null;
		// Walks backwards so that removing index i doesn't shift the indices still to be visited.
		// A point is removed when it coincides with its predecessor.
		for( int i=this.points.size()-1; i > 0; i-- ){
			pos2 = this.points.get( i-1 );
			pos = this.points.get( i );
			double dist = CoordinateUtils.getRealDistance( pos.getY(), pos.getX(), pos2.getY(), pos2.getX() ) / 1000.;
			if( dist < 1.e-8 )
				this.points.remove(i);
		}
		
	}

	public int getImportVersionID()
	{
		return importVersionID;
	}

	public void setImportVersionID( int importVersionID )
	{
		this.importVersionID = importVersionID;
	}

	@Override
	public void includeIn(Extent extent) {
		// The three extent checks all go through getExtent, the path's bounding extent.
		extent.include( this.getExtent());
	}

	@Override
	public boolean atLeastPartiallyInExtent(Extent extent) {
		return !extent.isDisjunct( this.getExtent() );
	}

	@Override
	public boolean completelyInExtent(Extent extent) {
		return extent.contains( this.getExtent().getLl() ) && extent.contains( this.getExtent().getUr() );
	}

    /**
     * Collects indices to remove, then removes them in one pass at the end. Index 0 and the last
     * index are never examined. Called from correctHeight with both landmarks non-null.
     */
    private void removeDuplicatePoints(Landmark start, Landmark end) {
        if (points.size()==0)
            return;
        
         // idtotest is -1, so a path whose id is still -1 also matches here. It calls dump and
         // prints its removals to standard output.
         int idtotest = -1;
        if (this.getId() == idtotest)
            dump();
        
        int iCountToRemove = 0;
        boolean bFound =  false;
        int pointsToRemove[] = new int[points.size()];
        for (int i=0; i<points.size();i++)
            pointsToRemove[i] = -1;
        int i;
        // Phase one collects the points from index 1 that coincide with the start landmark,
        // stopping at the first that doesn't. The loop index carries over into phase two.
        for (i=1;i< points.size()-1 && !bFound; i++)
        {
            double dist = CoordinateUtils.getRealDistance(points.get(i), start.getPosition());
            if (dist < 1.e-8)
            {
                if (this.getId() == idtotest)
                    System.out.println("Removing A: "+i);
                pointsToRemove[iCountToRemove] = i;
                iCountToRemove++;
            }
            else
                bFound = true;
        }
        // Phase two looks for runs of consecutive coincident points between the second and the
        // second-to-last index.
        for (;i< points.size()-1; i++)
        {
            Position3D pos1 = points.get(i-1);
            Position3D pos2 = points.get(i);
            double dist = CoordinateUtils.getRealDistance(pos1, pos2);
            bFound = false;
            if (dist < 1.e-8)
            {
                int pointsToRemove2[] = new int[points.size()];
                int iCountToRemove2 = 0;
                for (int m=0; m<points.size();m++)
                    pointsToRemove2[m] = -1;

                pointsToRemove2[iCountToRemove2++] = i-1;
                pointsToRemove2[iCountToRemove2++] = i;
                int j;
                // Extends the run while later points coincide with the run's first point, stopping
                // before the last index.
                for (j=i+1;j< points.size()-1;j++)
                {
                    Position3D pos3 = points.get(j);
                    double dist2 = CoordinateUtils.getRealDistance(pos1, pos3);
                    if (dist2 < 1.e-8)
                    {
                        pointsToRemove2[iCountToRemove2++] = j;
                        continue;
                    }
                    break;
                }
                
                double dist2 = 1.e+18;
                if (j == points.size()-1)
                    dist2 = CoordinateUtils.getRealDistance(points.get(points.size()-2), points.get(points.size()-1));
                
                // A run is queued for removal only when it reaches the second-to-last index and
                // the last two points coincide. Other runs stay in the list.
                if (dist2 < 1.e-8)
                {
                    for (int k=0; k < iCountToRemove2; k++)
                    {
                        if (this.getId() == idtotest)
                            System.out.println("Removing B: "+pointsToRemove2[k]);
                        pointsToRemove[iCountToRemove++] = pointsToRemove2[k];
                    }
                }
                else
                {
                    // pointsToRemove2[0] stellt den Index des Startes dar.
                    // pointsToRemove2[k] stellt den Index des Endes dar.
                    double heightBefore;
                    if (pointsToRemove2[0] == 0)
                        heightBefore = start.getPosition().getZ();
                    else
                        heightBefore = points.get(pointsToRemove2[0]-1).getZ();
                    double heightAfter;
                    if (pointsToRemove2[iCountToRemove2-1] == points.size()-1)
                        heightAfter = end.getPosition().getZ();
                    else
                        heightAfter = points.get(pointsToRemove2[0]-1).getZ();

                    // Standardverfahren suchen
                    double bestfit = 1.e18;
                    for (int k=0; k < iCountToRemove2; k++)
                    {
                        Position3D pos4 = points.get(pointsToRemove2[k]);
                        double fit = (pos4.getZ() - heightBefore) * (pos4.getZ() - heightBefore) +
                                (pos4.getZ() - heightAfter) * (pos4.getZ() - heightAfter);
                        if (fit < bestfit)
                        {
                            bestfit = fit;
                        }
                    }
                }
                i = j;
            }
        }
        if (this.getId() == idtotest)
        {
            for (int m=0; m < iCountToRemove; m++)
                System.out.println("   Removing: "+pointsToRemove[m]);
        }

        if (iCountToRemove > 0)
        {
            // Indices were gathered in ascending order, so removing from the highest first keeps
            // the lower ones valid.
            for (int m=iCountToRemove-1; m >= 0; m--)
                points.remove(pointsToRemove[m]);
        }
        if (this.getId()== idtotest)
            dump();
    }

	/**
	 * Teile einen Pfad in gleich große Stücke auf. Hat der Pfad zu wenige 
	 * Punkte, wird er nicht geteilt und es wird null geliefert. 
	 * 
	 * @see #splitToGivenDistance(double[]) 
	 */
	public Path[] splitToEqualDistance(int numberOfSplits) {
		// Requires at least two pieces and numberOfSplits + 2 points; otherwise it returns null.
		// Pieces are new Paths with only points, no landmarks or metadata.
		if( numberOfSplits < 2 )
			return  null;
		if( this.points.size() < numberOfSplits + 2 )
			return null;
		
		Path rc[] = new Path[numberOfSplits];
		double totalLength = this.lengthInKmPrecise();
		// For example, a length of 3.0 km and 3 splits give a target of 1000 per piece. A piece
		// closes only once its length exceeds the target, so each piece runs slightly past its
		// share.
		double split = (totalLength * 1000.) / numberOfSplits;
		int k = 1;
		for( int i=0; i < numberOfSplits; i++ ){
			Path newpath = new Path();
			rc[i] = newpath;
			// Each piece begins with the point the previous one ended on, so neighbours share that
			// point.
			newpath.getPoints().add( this.points.get(k-1) );

			double pathlen = 0.;
			while( k < this.points.size() ){
				Position3D pos1 = this.points.get(k-1);
				Position3D pos2 = this.points.get(k);
				pathlen += CoordinateUtils.getRealDistance(pos1, pos2);
				newpath.getPoints().add( this.points.get(k) );
				k++;
				// The last piece never breaks and takes all remaining points. If points run out
				// earlier, later pieces hold only their starting point.
				if( i < numberOfSplits - 1 && pathlen > split )
					break;
			}
		}
		return rc;
	}
	
	/**
	 * @param splits relative lengths of the parts; they are scaled to the total length of the path,
	 * so effectively the method will look for given percentage of the path.
	 * The total path will always be divided.
	 * @see #splitToEqualDistance(int)
	 */
	public Path[] splitToGivenDistance(double splits[])
	{
		// Returns null for null, for fewer than two shares, or for fewer than shares + 2 points.
		if (splits == null) return null;
		
		int numberOfSplits = splits.length;
		if( numberOfSplits < 2 )
			return  null;
		if( this.points.size() < numberOfSplits + 2 )
			return null;

		double totalsplitlength = 0.0;
		for(double split : splits)
			totalsplitlength += split;
		double totalLength = this.lengthInKmPrecise();
		double splitlength[] = new double[splits.length];
		for(int i = 0;i < splits.length;i++)
			splitlength[i] = (splits[i] * 1000.) * totalLength / totalsplitlength;
		
		
		// Pfade erzeugen bis an die Splitlinie	
		Path rc[] = new Path[numberOfSplits];
		
		List<Position3D> pointsOfPath = points;
		int lastIdxInPreviousSplit = 0;
		int k = 0;
		Position3D pred = null;
		for( int i=0; i < numberOfSplits-1; i++ ){
			double pathlen = 0.0;
			double splitlen = splitlength[i];
			// Walks points until the accumulated length reaches this share. The first step has no
			// predecessor and adds nothing, and pred carries over into the next piece.
			while( pathlen < splitlen ) {
				Position3D cur = pointsOfPath.get( k );
				if( (pred != null) )
					pathlen += CoordinateUtils.getRealDistance(pred, cur);
				pred = cur;
				k++;
			}
			
			// Each piece is a subList view from the previous cut up to and including index k. The
			// next piece starts at k, so they share that point, and a structural change to this
			// path's list invalidates all the pieces.
			rc[i] = new Path( this, pointsOfPath.subList(lastIdxInPreviousSplit, k+1) );
			lastIdxInPreviousSplit = k;
		}
		rc[numberOfSplits-1] = new Path( this, pointsOfPath.subList(lastIdxInPreviousSplit, pointsOfPath.size()) );
		return rc;
	}
	
	
// Höhenprofil

	@Override
	public List<double[]> getGradientProfile(double maxlength,
			Landmark start, double interval, boolean bCorrect) {
		
		// Produces {section length, gradient in percent} entries of interval km each, converted to
		// the point distance unit below, plus a final shorter rest section. The gradient of each
		// section is measured against the interpolated height where it starts.
		List<double[]> rc = new ArrayList<double[]>();

		double sectionStart = 0;
		double startHeight = 0;
		
		double dist = 0;
		double lastDistance = 0;
		
		if( LOG.isDebugEnabled() ) {
			LOG.debug( "++++++++++++++++++++++++++++++++++++++++  Start getGradientProfile" );
			LOG.debug( "++ Intervall: {}", interval );
			LOG.debug( "++ Ges.Länge: {}", maxlength );
		}
		if( bCorrect ){
			// Profile.getCorrectedInterval adjusts the interval to the total length before
			// sections are cut.
			interval = Profile.getCorrectedInterval( maxlength, interval );
			LOG.debug( "++ korrigiertes Intervall: {}", interval );
		}

		List<Position3D> pathpoints = points;
		// Compares by identity. For any other landmark, a reversed copy is walked and the stored
		// list is left in order.
		if( start != this.getStartPoint() ){
			pathpoints = new ArrayList<Position3D>();
			for( int i=points.size()-1; i >= 0; i--  )
				pathpoints.add( points.get(i) );
		}
		// The interval arrives in km and is converted to the unit of the summed point distances.
		interval *= 1000;
		Position3D lastpos=null;
		for (int i = 0;i < pathpoints.size();i++)
		{
			Position3D pos = pathpoints.get(i);

			if (i == 0)
			{
				startHeight = pos.getZ();
				lastpos = pos;
			}
			else
			{
				dist += CoordinateUtils.getRealDistance(lastpos, pos);
				// A point that moved less than 1e-3 produces no section, which keeps dist -
				// lastDistance away from zero in the interpolation. lastpos and lastDistance still
				// advance.
				if( !(Math.abs(dist - lastDistance) < 1.e-3) )
				{
					if (Math.abs(dist - sectionStart) > interval)
					{
						do
						{
							double sectionEnd = sectionStart + interval;
							// Interpolates the height at sectionEnd within the current segment.
							// For example, a segment from 80 (z 200) to 130 (z 210) with
							// sectionEnd 100 gives 204. From a start height of 195 over 100, that
							// is 9 %.
							double Altitude = lastpos.getZ() + (pos.getZ() - lastpos.getZ()) / (dist - lastDistance) * (sectionEnd - lastDistance);
							double sectionLength = sectionEnd - sectionStart;

							double gradient = 0.;
							if( sectionLength > 1.e-8 ) 
								gradient = (Altitude - startHeight) / sectionLength;
							double[] section = { sectionLength, gradient * 100 };
							rc.add(section);
							sectionStart = sectionEnd;
							startHeight = Altitude;
						}
						while (dist - sectionStart > interval);
					}
					// Emits the rest only on the last point and only if it is longer than 1e-8.
					if (i == pathpoints.size()-1 && dist - sectionStart > 1.e-8)
					{
						// rest
						double sectionLength = (dist - sectionStart);
						double gradient = 0.;
						if( sectionLength > 1.e-8 ) 
							gradient = (pos.getZ() - startHeight) / sectionLength;
						double[] section = { sectionLength, gradient * 100 };
						rc.add(section);
					}
				}
				lastpos = pos;
				lastDistance = dist;
			}
		}
		LOG.debug( "++++++++++++++++++++++++++++++++++++++++  Ende getGradientProfile" );
		return rc;
	}

	/**
	 * True only for objects read through readObject; a constructed Path keeps false.
	 */
	private transient boolean isDeserialized = false;

	
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// defaultReadObject restores the non-transient fields, including the final points list,
		// before the flag is set.
		in.defaultReadObject();
		this.isDeserialized = true;
	}

	@Override
	public boolean isDeserialized() {
		return isDeserialized;
	}

	@Override
	public Landmark otherEnd(Landmark thisEnd) {
		// Compares identities, not ids; a landmark that is neither end yields null.
		Landmark startPoint = this.getStartPoint();
		Landmark endPoint = this.getEndPoint();
		if( thisEnd == startPoint )
			return endPoint;
		if( thisEnd == endPoint )
			return startPoint;
		return null;
	}

	@Override
	public Path asPersistablePath() {
		// Path is already the persistable form, so both accessors return this same object.
		return this;
	}
	
	@Override
	public Pathlike underlyingQdtpPath() {
		return this;
	}

	
}
