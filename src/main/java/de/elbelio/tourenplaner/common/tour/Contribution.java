/*
 * Accumulates one author's contributed length and that author's share of a total; percent is a
 * fraction, which ContributionList multiplies by 100 for display.
 */
package de.elbelio.tourenplaner.common.tour;

public class Contribution {

    private String author;
    private double contribution_length = 0;
    private double percent = 0;

    public Contribution(String author)
    {   this.author = author;    }

    public String getAuthor()
    {return this.author;}

    public double getContribution_length()
    {return this.contribution_length;}

    public void addContribution_length(double contribution)
    {this.contribution_length += contribution;}

    public double getPercent()
    {return this.percent;}

    public void setPercent(double percent)
    {this.percent = percent;}

}
