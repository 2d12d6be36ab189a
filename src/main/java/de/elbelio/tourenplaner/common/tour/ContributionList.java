/*
 * Sums contributed lengths per author key, merges other lists into it, derives each author's share
 * of a total and formats the result as text. Call setPercentage before getString: percentages
 * start at zero and are not recomputed when lengths change. getString resolves keys to display
 * names through the engine singleton and leaves out authors it cannot name.
 */
package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContributionList {

    private final Map<String, Contribution> hsContributions;
    final DecimalFormat fmtContrib;

    public ContributionList()
    {
        hsContributions = new HashMap<String, Contribution>();
        fmtContrib = new DecimalFormat("###,##0.0");
    }

    public Contribution getContribution(String author)
    {   return hsContributions.get(author); }

    public void addContribution(String author, double length)
    {
        // Authors failing OtherUtils.isValid and lengths below 0.0001, negatives included, are
        // dropped silently; a repeated author adds to its existing entry.
        if (OtherUtils.isValid(author) && (length >= 0.0001))
        {
            Contribution cont = getContribution(author);
            if (cont == null)
            {
                cont = new Contribution(author);
                hsContributions.put(author, cont);
            }
            cont.addContribution_length(length);
        }
    }

    /**
     * A live view of the map values, not a copy.
     */
    public Collection<Contribution> getContributions()
    {   return hsContributions.values(); }

    public void addContribution(ContributionList list)
    {   for (Contribution cont:list.getContributions())
    {   addContribution(cont.getAuthor(), cont.getContribution_length());   }
    }

    public void setPercentage(double total_length)
    {
        // A total below 0.0001 leaves every percent unchanged instead of dividing by near zero.
        if (total_length >= 0.0001)
        {       for (Contribution cont:getContributions())
        {   cont.setPercent(cont.getContribution_length() / total_length);  }
        }
    }

    public String getString()
    {
        StringBuilder sbRes = new StringBuilder();
        Map<String,String> hsAuthorNames = TourenplanerEngine.getInstance().getAuthorNames();
        List<Contribution> contributions = new ArrayList<>(getContributions());
        // Sorts so the largest length comes first.
        Collections.sort(contributions, (c1,c2)-> c1.getContribution_length() < c2.getContribution_length()?1:-1);

        for (Contribution cont:contributions)
        {   String name = hsAuthorNames.get(cont.getAuthor());
            if (name != null)
            {
                if (sbRes.length() > 0)
                {sbRes.append(", ");}
                // e.g. length 1234.56 and percent 0.625 give "Name: 1,234.6 km (62.5%)", with
                // separators from the default locale.
                sbRes.append(name).append(": ").append(fmtContrib.format(cont.getContribution_length())).append(" km");
                sbRes.append(" (").append(fmtContrib.format(cont.getPercent() * 100)).append("%)");
            }
        }
        return sbRes.toString();
    }

}
