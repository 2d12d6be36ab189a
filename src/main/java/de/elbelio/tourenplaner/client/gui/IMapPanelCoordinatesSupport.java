package de.elbelio.tourenplaner.client.gui;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public interface IMapPanelCoordinatesSupport {
    <X extends Point2D.Double> X userToScreen(double lon, double lat, X writeTo);
    <X extends Point2D.Double> X screenToUser(double x, double y, X writeTo);
    
    double perPixelMetersLon(long ci, Point2D.Double mutable);
    double perPixelDegLon(long ci, Point2D.Double mutable);
    
    default Point2D.Double screenToUser(Point2D ptSrc){
        return screenToUser(ptSrc.getX(), ptSrc.getY(), new Point2D.Double());
    }
    
    default Point2D.Double screenToUser(MouseEvent ptSrc){
        return screenToUser(ptSrc.getX(), ptSrc.getY(), new Point2D.Double());
    }
    
    default Point2D.Double userToScreen(Point2D ptSrc){
        return userToScreen(ptSrc.getX(), ptSrc.getY(), new Point2D.Double());
    }
    
    default <X extends Point2D.Double> X  userToScreen(Point2D ptSrc, X writeTo){
        return userToScreen(ptSrc.getX(), ptSrc.getY(), writeTo);
    }
    
    
}
