/*
 * Gathers a path's start point, interior points and end point into one list and rounds each
 * position to the given number of digits. It prints the list, removes every point whose X and Y
 * equal those of an earlier point, and prints the list again. Console output is the only visible
 * result; the returned string comes from a buffer.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.util.ArrayList;
import java.util.List;

public class GarminMapGenerator
{
    public static String normalizePath(Pathlike path, int digits)
    {
        StringBuffer sbRes = new StringBuffer();
        List<Position3D> list = new ArrayList<Position3D>();
        list.add(path.getStartPoint().getPosition());
        List<Position3D> points = path.getPoints();
        list.addAll(points);
        list.add(path.getEndPoint().getPosition());
        for(Position3D position3D : list)
            position3D.roundToDigits(digits);
        for(Position3D position3D : list)
            System.out.println(position3D.toString());
        System.out.println("----");
        // remove duplicates
        for(int i=list.size()-1;i>0;i--)
        {
            Position3D pos1 = list.get(i);
            boolean bFoundDuplicate = false;
            for(int j=0;j<i && !bFoundDuplicate;j++)
            {
                Position3D pos2 = list.get(j);
                // Exact comparison of X and Y after rounding; Z is ignored.
                if(pos1.getX() == pos2.getX() && pos1.getY() == pos2.getY())
                    bFoundDuplicate = true;
            }
            if(bFoundDuplicate)
                list.remove(i);
        }

        System.out.println("Nach Normalisierung ----");

        for(int i=0; i<list.size(); i++)
            System.out.println(list.get(i).toString());

        return sbRes.toString();
    }
}
