/*
 * Facility is a map landmark at a 3D position that carries a homepage, city and description, and
 * can be linked to another landmark that groups several facilities. Naming and the HTML tooltip
 * depend on that link: when the linked landmark holds more than one facility, both switch from
 * this facility's own details to a summary of the whole group. The tooltip then lists every
 * grouped facility in a two-column table.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.util.Nullsafe;

public class Facility extends Landmark {
	public static final long serialVersionUID = 1;
	private String url = "";
	private String city = "";
	private String description = "";
	
	/**
	 * Set by referenceLandmark; while it is null or groups at most one facility, this facility
	 * describes only itself.
	 */
	private Landmark nextlandmark = null;
	public Facility(double x, double y, double z) {
		super(new Position3D(x,y,z));
		setSize(2);		
		forceTextDraw = true;		
	}

	public boolean isConnected() {
		return true;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNameOrID() {
		// Example: a linked landmark with 3 facilities yields its own name followed by ": 3
		// Hotels" instead of this facility's name and city.
		if ( nextlandmark != null && nextlandmark.getFacilityCount() > 1 ) {
			return( nextlandmark.getName() + ": " +  nextlandmark.getFacilityCount() + " Hotels" );
		} 
		return(getNameAndCity());
	}

	public String getNameAndCity() {
		return( name + " (" + city + ")");
	}
	
	public String getName() {
		return( name );
	}
	
	/**
	 * Links both ways, so mark must not be null; the landmark gets this facility registered on it.
	 */
	public void referenceLandmark(Landmark mark) {
		nextlandmark = mark;
		mark.referenceFacility(this);
	}
	
	public Landmark getNextLandmark() {
		return( nextlandmark );
	}
	
	public String getHTMLToolTipText(String tailHtml) {		
		StringBuffer sb = new StringBuffer();
		
		sb.append("<html>");
		sb.append("<style type=\"text/css\">");
		sb.append(".atooltip" + " {" 
			+ "background-color:#ffffff;" 
			+ "color:#000055" 
			+ "}"
			+ "</style>"
			+ "<body class=\"atooltip\">"
		);

		if ( nextlandmark != null && nextlandmark.getFacilityCount() > 1 ) {
       		long facilitycount = nextlandmark.getFacilityCount();
    		int count = 0;
       		
       		nextlandmark.randomizeFacilities();
    		
			sb.append("<b>&nbsp;");			
			sb.append( nextlandmark.getName() );

			sb.append(": ");
			sb.append( nextlandmark.getFacilityCount() );
			sb.append(" Hotels");
			sb.append("</b>");
			
			sb.append("<hr>");
   		
			sb.append("<table>");
			
			// Fills two cells per row and advances count once per filled cell; with 3 facilities,
			// row one shows indices 0 and 1, and row two shows 2 plus a blank cell. The do-while
			// body runs at least once, which is fine because this branch needs more than one
			// facility.
			do{
	    		sb.append("<tr><td valign=\"top\">");
	    		sb.append( nextlandmark.getFacility(count++).getDescriptionTable(true) );
				sb.append("</td><td valign=\"top\">");
	    		if ( count < facilitycount) {
					sb.append( nextlandmark.getFacility(count++).getDescriptionTable(true) );
				} else {
					sb.append("&nbsp;");
				}
	    		sb.append("</tr>");
		    } while ( count < facilitycount );
				sb.append("</table>");

		}
		else {			
			// Without a group, the tooltip shows this facility's name with its city.
			sb.append( getDescriptionTable(false) );
		}
		sb.append("<hr>");
		sb.append(TPStrings.get("MSG_MORE_INFORMATION"));		
		sb.append("<br>(" + TPStrings.get("MSG_HOWTO_SHOW_HOTEL") +")");		
		
		
		sb.append(Nullsafe.string(tailHtml));
		sb.append("</body></html>");
		return(sb.toString());
	}

	/**
	 * bNameOnly drops the city, as the grouped table does. The homepage row and the description
	 * row appear only when that field is non-null and non-empty.
	 */
	private String getDescriptionTable( boolean bNameOnly ) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<table>");
		sb.append("<tr><td colspan=\"2\" valign=\"top\"><b>");
		if( bNameOnly) {
			sb.append(getName());
		}
		else {			
			sb.append(getNameAndCity());				
		}
		sb.append("</b></td>");
		if( url!=null && url.length() >0 ) {
			sb.append("<tr><td>Homepage:</td><td>");
			sb.append(url);
			sb.append("</td></tr>");
		}
		if( description!=null && description.length() >0 ) {
			sb.append("<tr><td colspan=\"2\" valign=\"top\">");
			sb.append(description);
			sb.append("</td></tr>");
		}
		
		sb.append("</table>");

		return( sb.toString() );
	}
}
