package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.maptile.MapTileLoaderObserver;
import de.elbelio.tourenplaner.common.maptile.mapsforge.ThrowawayMemCache;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.mapsforge.map.layer.cache.TileCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GMMImagePrinter extends GMMapPanel implements Future<BufferedImage> {
    
    private static final Logger LOG = LoggerFactory.getLogger(GMMImagePrinter.class);

    private final Graphics2D g2;
    private final int width, height;
    private final Tour tour;
    private final Day day;
    private final List<Day> otherDays;
    private final boolean bGreyscale;
    private final double mapTransparency;
    private final boolean useCurrentDayColour;
    private final boolean drawMarker;
    private final MapTileLoadEnforcer enforcer;
    private final TileCache sharedMemCache;
    private final BufferedImage img;

    
    private GMMImagePrinter(TourenplanerApp tpa, int width, int height, Tour tour, Day day, List<Day> otherDays, boolean bGreyscale, double mapTransparency, boolean useCurrentDayColour, boolean drawMarker, MapTileLoadEnforcer enforcer) {
        super(tpa, false );
        

        this.width = width;
        this.height = height;
        this.tour = tour;
        this.day = day;
        this.otherDays = otherDays;
        this.bGreyscale = bGreyscale;
        this.mapTransparency = mapTransparency;
        this.useCurrentDayColour = useCurrentDayColour;
        this.drawMarker =  drawMarker;
        this.enforcer = enforcer;
        
        img = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_RGB);
        g2 = img.createGraphics();
        
        Paint oldpaint = g2.getPaint();
        g2.setPaint(Color.white);
        g2.setBackground(Color.white);
        g2.fill3DRect(0, 0, width, height, true);
        g2.setPaint(oldpaint);
        
        
        this.sharedMemCache = Nullsafe.orSupplied(enforcer.tileCache, ThrowawayMemCache::new);
        
        {
            backgroundBuf.getPaintTo(this, width, height, g2);
        }
        
        updateTileProvider(new Dimension(width, height));

        if (forceExtent != null) {
            zoomTo(forceExtent);
        } else if (day != null) {
            zoomTo(day.getExtent());
        } else if (tour != null) {
            zoomTo(tour.getExtent());
        }
        

        if(mapsforge==null){
            synchronized (currentMapTileProvider) {
                
                // fast first, but incomplete
                suppressVectors = true;
                printMap(g2, width, height, tour, day, otherDays, bGreyscale, mapTransparency, useCurrentDayColour, drawMarker, enforcer);

                enforcer.whenPendingDone(()->SwingUtilities.invokeLater(()->{
                    
                    // all with vectors
                    suppressVectors = false;
                    printMap(g2, width, height, tour, day, otherDays, bGreyscale, mapTransparency, useCurrentDayColour, drawMarker, enforcer);
                    g2.dispose();
                    
                    settable.complete(img);
                }) );
            }
        } else {
            double zoomForMapsforge = UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.getDouble();
            if(zoomForMapsforge>1d) {
                zoomForMapsforge=1d+zoomForMapsforge;
            }
            mapsforge.model.displayModel.setUserScaleFactor( (float)zoomForMapsforge);
            
            suppressVectors = true;

            mapsforge.checkConfig();
            
            final Runnable step = new Runnable() {
                @Override
                public void run() {
                    
                    // print first, but incomplete
                    doPrint();
                    

                    if (!mapsforge.wasDrawingFromComplete()) {
                        if (!isCancelled()) {
                            redrawQueue.submit(this);
                        }
                    } else {
                        
                        swingInlineOrPosted(()->{

                            g2.drawImage(backgroundBuf.buf, 0, 0, null);
                          
                            
                            // all with vectors
                            suppressVectors = false;
                            
                            printMap(g2, width, height, tour, day, otherDays, bGreyscale, mapTransparency, useCurrentDayColour, drawMarker, enforcer);
                            g2.dispose();

                            settable.complete(img);
                        });
                    }
                }
            };

            redrawQueue.submit(step);
            
        }
    }
    
    public static BufferedImage renderImage(int width, int height, Tour tour, Day day, List<Day> otherDays, boolean bGreyscale, double mapTransparency, Extent extent, boolean useCurrentDayColour, boolean drawMarker, MapTileLoadEnforcer enforcer) {
        
        Future<BufferedImage> submit = imageQueue.submit(()->{
            GMMImagePrinter gmmImagePrinter = new GMMImagePrinter(TourenplanerApp.getApplicationInstance(), width, height, tour, day, otherDays, bGreyscale, mapTransparency, useCurrentDayColour, drawMarker, enforcer);
            
            gmmImagePrinter.setZoomExtent(extent);
            
            try {
                return gmmImagePrinter.get(60000, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e1) {
                LOG.error("timeout rendering map image, falling back to WIP state");
                gmmImagePrinter.cancel(false);
                BufferedImage incompleteWip = gmmImagePrinter.img;
                gmmImagePrinter.g2.dispose();
                
                return incompleteWip;
            }
        });
        
        try {
            return submit.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
        
    }
    
    private void swingInlineOrPosted(Runnable r){
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            SwingUtilities.invokeLater(() -> {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    LOG.error("while posting to swing", e);
                } finally {
                    latch.countDown();
                }
            });

            try {
                boolean  notTimedOut = latch.await(60000, TimeUnit.MILLISECONDS);
                if (!notTimedOut) {
                    LOG.error("timed out ", new RuntimeException());
                }
            } catch (InterruptedException e) {
                LOG.error("while posting to swing", e);
            }
        }
    }
    
    protected void doPrint(){
        printMap(g2, width, height, tour, day, otherDays, bGreyscale, mapTransparency, useCurrentDayColour, drawMarker, enforcer);
    }
    
    protected boolean suppressVectors = false;

    @Override
    protected Graphics2D maybeSupprressVectorsG2D(Graphics2D g2d) {
        if (!suppressVectors && SwingUtilities.isEventDispatchThread()) {
            return super.maybeSupprressVectorsG2D(g2d);
        } else {
            return null;
        }
    }
    
    
    private static final ExecutorService redrawQueue = Executors.newFixedThreadPool(1,(r)->new Thread(r, "mapimageMFInternal"));
    private static final ExecutorService imageQueue = Executors.newFixedThreadPool(1,(r)->new Thread(r, "mapimageQueue"));
    private AtomicInteger pendingRedraws=new AtomicInteger(0);
    
    @Override
    protected MapTileLoaderObserver defineMapTileLoaderObserver() {
        return (complete)->{
            boolean intermediate = !Boolean.TRUE.equals(complete);
            
        };
    }
    
    @Override
    TileCache memcacheOverride() {
        return sharedMemCache;
    }
    
    
    private CompletableFuture<BufferedImage> settable = new CompletableFuture<>();

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return  settable.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return settable.isCancelled();
    }

    @Override
    public boolean isDone() {
        return settable.isDone();
    }

    @Override
    public BufferedImage get() throws InterruptedException, ExecutionException {
        return settable.get();
    }

    @Override
    public BufferedImage get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return settable.get(timeout, unit);
    }

    public static class NotificationDialogTileLoadEnforcer extends MapTileLoadEnforcer {
        public NotificationDialogTileLoadEnforcer( ) {
            super(new ThrowawayMemCache());
        }
        
        public void showNotificationIfSomeFailed(JFrame mainwnd){
            int failed = getFailed();
            LOG.debug("checking failed to load {} {}", failed, mainwnd);
            if( failed==0 || mainwnd==null ){
                return;
            }
            
            JOptionPane.showMessageDialog(mainwnd,
                    TPStrings.get("ERROR_MISSING_TILES_n",failed),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.ERROR_MESSAGE,
                    TourenplanerApp.getImageIcon("information2_48.png")
            );
        }
    }

}
