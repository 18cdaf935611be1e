/*
 * Draws an 8x8 board, its pieces and any candidate move routes on a canvas, and turns touches into
 * move choices through a MoveHelper. The MoveHelper set by setBoardAdapter supplies the board
 * field, the candidate routes and the selection state, and it must be set before the first draw or
 * touch. onDraw computes cellSize and the offsets, rotates the canvas 180 degrees when the session
 * player is not white, and fills the helper's piece map with route marker centers. onTouchEvent
 * reads those same values to pick a start cell, a target cell or a route marker. When a marker is
 * picked, it updates the board and calls the OnValidMoveListener.
 */
package com.torrovel.sharefav.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.torrovel.sharefav.adapter.MoveHelper;
import com.torrovel.sharefav.model.Board;
import com.torrovel.sharefav.model.Piece;
import com.torrovel.sharefav.model.Position;
import com.torrovel.sharefav.model.Route;
import com.torrovel.sharefav.session.SessionManager;
import com.pww.androidconnect.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Check board Android View
 */
public class CheckView extends View {

	/**
	 * Gets the board and the chosen route from notifyValidMove; when it is null, a valid move is
	 * not reported.
	 */
	private OnValidMoveListener validMoveListener;

	private String title = "";

	private int textAppearanceId ; 

	/** Stroke color of the line paint. */
	private int defaultColor = Color.BLACK;
	/**
	 * Set from the canvas on every onDraw and used for the centre of the 180 degree rotation.
	 */
	private int canvasHeight;
	private int canvasWidth;
	/**
	 * Side of one board square in pixels, plus the margins that center the board on the longer
	 * axis; onDraw recomputes them and onTouchEvent converts touch points with them.
	 */
	private float cellSize;
	private float offsetX;
	private float offsetY;
	/**
	 * Half side of the square hit box around a route marker, set in onSizeChanged.
	 */
	private float markerRadius;

	/** Side of the measured square view */
	private int squareSize;

	private Path path;
	private Paint linePaint;
	private Paint bitmapPaint;
	private Bitmap boardBitmap;
	private Paint squarePaint;
	private BitmapShader blackPatternShader;
	private BitmapShader whitePatternShader;
	private Paint whiteDiscPaint;
	private Paint blackDiscPaint;
	private Paint whiteMarkPaint;
	private Paint blackMarkPaint;
	private Paint whiteMarkRingPaint;
	private Paint blackMarkRingPaint;
	private Paint lightGrayPaint;
	private Paint darkGrayPaint;
	private Paint whiteRingPaint;
	private Paint blackRingPaint;
	/**
	 * Ten route paints, one per routeColors entry; routes get colors by index, and the index wraps
	 * after 9.
	 */
	private Paint[] dotPaints;
	private TextPaint textPaint;
	/**
	 * Counts taps in normal mode: 0 means the next tap picks a start cell, 1 means it picks a
	 * target cell.
	 */
	private int clickCount;

	// true while alternative routes are shown for the player to choose from
	private boolean isSelecting;

	/**
	 * Builds a fill-and-stroke paint whose shader tiles the given drawable bitmap in both
	 * directions, so pieces drawn with it show the bitmap as a texture, with rounded corners of
	 * radius 10.
	 */
	private Paint createPatternPaint(int pieceRes) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), pieceRes);
		BitmapShader bs = new BitmapShader(bmp, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setShader(bs);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setStrokeWidth(1f);
		p.setDither(true);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setPathEffect(new CornerPathEffect(10));
		p.setAntiAlias(true);
		return p;
	}

	// cell  center coordinates 
	private Piece cellCenter(float col, float row, float shift) {
		// Uses the same mapping as the piece loop in onDraw: the first argument takes a route row
		// r and the second a column c, giving x = offsetX + (c+4-r)*cellSize + shift and y =
		// offsetY + (c+r-3)*cellSize + shift. For example, with r=3, c=2 and cellSize 100, the
		// point is at offsetX + 350, offsetY + 250 once shift is 50. Fractional r or c moves the
		// point off the cell center by route offsets.
		Piece p =new Piece();
		p.setCenterx(offsetX + (row+4-col-0) * cellSize + shift);
		p.setCentery(offsetY + (row + col - 4+1) * cellSize + shift);
		return p;
	}
	
	/**
	 * Pairs a route's index in its list with its number of positions, so markers can be placed
	 * longest route first without reordering the routes.
	 */
	private class RouteOrder {
		int routeIndex;
		int routeLength;

	}

	/**
	 * Reorders the arguments for the overload below, so both signatures give the same point.
	 */
	private Piece routeEndpointAt(List<Position> currRoute, int pIndex, float shift, Map<String, EdgeInfo> edgesMap, int routeIndex) {
		return routeEndpointAt(currRoute, pIndex, edgesMap, routeIndex, shift);
	}
	
	/**
	 * Returns the drawn vertex that ends the segment into currRoute[pIndex], computed the same way
	 * as in the line drawing loops, so a marker sits exactly on its route's line. pIndex must be
	 * at least 1, and the edge keys must already have offsets for routeIndex.
	 */
	private Piece routeEndpointAt(List<Position> currRoute, int pIndex, Map<String, EdgeInfo> edgesMap, int routeIndex, float shift) {
		
		Position currPos = currRoute.get(pIndex);
		Position prevPos = currRoute.get(pIndex-1);
		EdgeInfo edge = edgesMap.get(edgeKey(prevPos, currPos));
		
		float exitX;
		float exitY;
		// This route's offset, in cell units, on the edge that arrives at pIndex; it moves the
		// point across that edge's line.
		Float value =edge.offsets.get(routeIndex);
		
		if (pIndex < currRoute.size()-1){
			Position nextPos = currRoute.get(pIndex+1);
			EdgeInfo edgeNext = edgesMap.get(edgeKey(currPos, nextPos));
			Float nextOffset =edgeNext.offsets.get(routeIndex);
			// At a turn, the vertex takes this edge's offset on one axis and the next edge's
			// offset on the other, so it lies where both offset lines cross.
			if(edge.horizontal^edgeNext.horizontal){
				if(edge.horizontal){
					exitX = currPos.getRow()+value; exitY=nextPos.getCol()+nextOffset;
				}else{
					exitX = nextPos.getRow()+nextOffset; exitY=currPos.getCol()+value;
				}
			}else{
				exitX = currPos.getRow(); exitY = currPos.getCol();
				if(!edge.horizontal)
					exitY+=value;
				else
					exitX+=value;
			}
		}else{
			// The final cell has no outgoing edge, so only the incoming edge's offset applies.
			exitX = currPos.getRow(); exitY = currPos.getCol();
			if(!edge.horizontal)
				exitY+=value;
			else
				exitX+=value;
		}
		
		
		return cellCenter(exitX,exitY, shift);
		
	}

	
	/**
	 * Builds the key from the minimum row, minimum column, maximum row and maximum column, so the
	 * key does not depend on direction: (2,5)->(2,3) and (2,3)->(2,5) both give "2325" and share
	 * one EdgeInfo.
	 */
	private String edgeKey(Position src, Position dst) {
		return String.valueOf(Math.min(src.getRow(), dst.getRow()))
				+ String.valueOf(Math.min(src.getCol(), dst.getCol()))
				+ String.valueOf(Math.max(src.getRow(), dst.getRow()))
				+ String.valueOf(Math.max(src.getCol(), dst.getCol()));

	}

	/**
	 * Ten ARGB colors, in the order routes are numbered; the marker labels 1 to 10 match these
	 * indexes.
	 */
	private static final String[] routeColors = { "#FF3399ff", "#FFffff00",
			"#FF33cc33", "#FFcc6666", "#FF669999", "#FFff9933", "#FF00ffff",
			"#FF3333cc", "#FF6666cc", "#FF119966" };

	/**
	 * One board edge used by one or more routes; horizontal means both ends share a row, and
	 * lineCoord holds that shared row or column.
	 */
	private class EdgeInfo {
		boolean horizontal;
		byte lineCoord;
		byte startCoord;
		byte endCoord;
		/**
		 * Maps a route index to that route's sideways offset on this edge, in cell units; entries
		 * are null until the rescale pass fills them.
		 */
		Map<Integer,Float> offsets;

	}

	public CheckView(Context context) {
		// Delegates to the two-argument constructor with no attributes; initPaints has already
		// cleared isSelecting by the time this line runs.
		this(context, null);
		isSelecting=false;
	}

	public CheckView(Context context, AttributeSet attrs) {
		// The three-argument constructor already reads the attributes and builds the paints; this
		// call reads them again and rebuilds every paint.
		this(context, attrs, 0);
		readAttributes(context, attrs);
	}

	public CheckView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Reads the title and the text appearance; the array is recycled even if reading throws. All
	 * paints are rebuilt afterwards.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.CheckView, 0, 0);

		try {
			title = a.getString(R.styleable.CheckView_android_title);
			textAppearanceId = a.getResourceId(R.styleable.CheckView_android_titleTextAppearance,
					android.R.style.TextAppearance_DeviceDefault);
		} finally {
			a.recycle();
		}
		initPaints();
	}

	
	/**
	 * Two diagonals cross at (cx, cy); each end is radius*cos 45 degrees, about
	 * 0.707*radius, off on both axes.
	 */
	private void drawCross(Canvas canvas, float cx, float cy, float radius,
			Paint cellPaint) {
		canvas.drawLine(cx - (float) Math.cos((float) Math.PI / 4) * radius, cy
				- (float) Math.sin((float) Math.PI / 4) * radius, cx
				+ (float) Math.cos((float) Math.PI / 4) * radius, cy
				+ (float) Math.sin((float) Math.PI / 4) * radius, cellPaint);
		canvas.drawLine(cx - (float) Math.cos((float) Math.PI / 4) * radius,
				cy + (float) Math.sin((float) Math.PI / 4) * radius, cx
						+ (float) Math.cos((float) Math.PI / 4) * radius, cy
						- radius
						* (float) Math.sin((float) Math.PI / 4), cellPaint);
	}

	/**
	 * Draws four concentric circles, alternating the disc paint and the ring paint, each 1/16 of a
	 * cell smaller than the last; with cellSize 160 the radii step down by 10 pixels.
	 */
	private void drawRing(Canvas canvas, float cx, float cy, float discSize,
			Paint discPaint, Paint ringPaint) {
		canvas.drawCircle(cx, cy, discSize, discPaint);
		canvas.drawCircle(cx, cy, discSize - cellSize * 0.0625f, ringPaint);
		canvas.drawCircle(cx, cy, discSize - cellSize * 2 * 0.0625f, discPaint);
		canvas.drawCircle(cx, cy, discSize - cellSize * 3 * 0.0625f, ringPaint);
	}

	/**
	 * Draws crown on top of the piece. Crown is more or less concentric with
	 * the disc on top of which it is drawn.
	 * 
	 * @param cellPaint
	 *            the same style object as used to draw the disc
	 */
	private void drawCrown(Paint cellPaint, Canvas canvas, float cx, float cy,
			float discSize) {
		// The canvas is rotated 180 degrees for the non-white player, and negating y undoes the
		// vertical flip, so the crown's top points up on screen for both players; the shape is
		// symmetric in x.
		float sign = SessionManager.getInstance().isWhite() ? 1 : -1;
		float delta = 0.5f * discSize;
		float ds = 0.85f * discSize;
		Path quadPath = new Path();
		quadPath.setFillType(Path.FillType.EVEN_ODD);
		// The base corners are at 0.85 of the radius, 45 degrees below center; the outer prongs
		// are at the full radius, 25 degrees above; the inner notches are at half the radius; the
		// peak is straight up.
		quadPath.moveTo(cx + (float) (ds * Math.cos(Math.PI / 4)), cy
				+ (float) (sign * ds * Math.sin(Math.PI / 4)));
		quadPath.lineTo(cx - (float) (ds * Math.cos(Math.PI / 4)), cy
				+ (float) (sign * ds * Math.sin(Math.PI / 4)));
		quadPath.lineTo(cx - (float) (discSize * Math.cos(25 * Math.PI / 180)),
				cy - (float) (sign * discSize * Math.sin(25 * Math.PI / 180)));
		quadPath.lineTo(cx - (float) (delta * Math.cos(25 * Math.PI / 180)), cy
				- (float) (sign * delta * Math.sin(25 * Math.PI / 180)));
		quadPath.lineTo(cx, cy - sign * discSize);// top
		quadPath.lineTo(cx + (float) (delta * Math.cos(25 * Math.PI / 180)), cy
				- (float) (sign * delta * Math.sin(25 * Math.PI / 180)));
		quadPath.lineTo(cx + (float) (discSize * Math.cos(25 * Math.PI / 180)),
				cy - (float) (sign * discSize * Math.sin(25 * Math.PI / 180)));
		quadPath.close();
		// A new paint copies the piece's color and texture, so the shared pattern paint keeps its
		// stroke settings.
		Paint edgePaint = new Paint();
		edgePaint.setColor(cellPaint.getColor());
		edgePaint.setShader(cellPaint.getShader());

		edgePaint.setAntiAlias(true);
		edgePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		edgePaint.setStrokeMiter(1f);
		edgePaint.setStrokeJoin(Paint.Join.MITER);
		edgePaint.setStrokeCap(Paint.Cap.BUTT);
		edgePaint.setStrokeWidth(1f);

		canvas.drawPath(quadPath, edgePaint);

	}
	
	/**
	 * Triangle with its tip at (cx, cy), pointing away from (srcx, srcy), with sides headLength long
	 * and 40 degrees apart. If both points coincide, atan2 returns 0 and the head points along +x.
	 */
	private void drawArrowHead(Paint cellPaint, Canvas canvas, float srcx, float srcy, float cx, float cy,
			float headLength) {
		float arrowDegrees = 40;
		float arrowLength = headLength;


		double dx = cx - srcx, dy = cy - srcy;
		// theta is the direction from the source to the tip, so the two back corners are placed
		// behind the tip, at theta plus and minus halfAngle.
		float theta = (float) Math.atan2(dy, dx);
		// half of the arrow head opening, in radians
		double halfAngle = (float) (arrowDegrees * Math.PI / 180) / 2.0;

		Path quadPath = new Path();
		quadPath.setFillType(Path.FillType.EVEN_ODD);
		quadPath.moveTo(cx,cy);
		quadPath.lineTo((float) (cx - Math.cos(theta - halfAngle) * arrowLength), 
				 (float) (cy - Math.sin(theta - halfAngle) * arrowLength));
		quadPath.lineTo((float) (cx - Math.cos(theta + halfAngle) * arrowLength), 
				 (float) (cy - Math.sin(theta + halfAngle) * arrowLength));
		
		quadPath.close();
		
		Paint edgePaint = new Paint();
		edgePaint.setColor(cellPaint.getColor());
		edgePaint.setShader(cellPaint.getShader());

		edgePaint.setAntiAlias(true);
		edgePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		edgePaint.setStrokeMiter(1f);
		edgePaint.setStrokeJoin(Paint.Join.MITER);
		edgePaint.setStrokeCap(Paint.Cap.BUTT);
		edgePaint.setStrokeWidth(1f);

		canvas.drawPath(quadPath, edgePaint);

	}


	/**
	 * Holds the endpoints and color of one route segment so its arrowhead can be drawn after all
	 * route lines, on top of them.
	 */
	private class Segment{
		Piece start;
		Piece end;
		Paint segmentPaint;
	}
	/**
	 * Draws the given routes with the same three-stage pipeline as the alternatives block in
	 * onDraw: assign each route a sideways offset per board line, draw the offset polylines with
	 * arrowheads, then place numbered markers and record their centers in the helper's piece map.
	 * A null or empty list draws nothing and leaves isSelecting unchanged.
	 */
	private void drawRoutes(List<Route> alternativeRoutes, Canvas canvas, float shift) {
	
		// Any route list turns on marker-picking mode, so the next tap is tested against the
		// markers and not the board cells.
		if(alternativeRoutes==null || alternativeRoutes.size()<=0){
			return;}
		else
			isSelecting=true;
		
		List<RouteOrder> routesOrder = new ArrayList<CheckView.RouteOrder>(alternativeRoutes.size());

		Map<String, EdgeInfo> edgesMap = new HashMap<String, EdgeInfo>();

		// First pass: collect every edge used by any route and note which route indexes use it.
		// Routes with fewer than two positions have no edges and are skipped.
		for (int jj = 0; jj < alternativeRoutes.size(); jj++) {

			Route r = alternativeRoutes.get(jj);
			List<Position> currRoute = r.getRouteToTarget();

			if (currRoute == null || currRoute.size() <= 1) 
				continue;

			for (int kk = 1; kk < currRoute.size(); kk++) {//for each piece involved in the route

				Position sp = currRoute.get(kk - 1);
				Position ep = currRoute.get(kk);
				String e = edgeKey(sp, ep);
				EdgeInfo eInfo = edgesMap.get(e);

				// The edge is classified only when first seen; later routes over the same edge
				// reuse it and only add their index.
				if (eInfo == null){
					eInfo = new EdgeInfo();
					

					if (sp.getRow() == ep.getRow()) { // horizontal
						eInfo.lineCoord=ep.getRow();
						eInfo.horizontal=true;
						eInfo.startCoord=sp.getCol();
						eInfo.endCoord=ep.getCol();

					} else if (sp.getCol() == ep.getCol()) { // vertical
						eInfo.lineCoord=ep.getCol();
						eInfo.horizontal=false;
						eInfo.startCoord=sp.getRow();
						eInfo.endCoord=ep.getRow();


					}


				}
				
				if (eInfo.offsets == null)
					eInfo.offsets = new HashMap<Integer, Float>();
				// The value stays null until the rescale pass below assigns it.
				eInfo.offsets.put(new Integer(jj),null);
				edgesMap.put(e, eInfo);

			

			}

		}
		
		//Normalize 
		
		Map<Integer,List<String>> lineEdgeKeys = new HashMap<Integer,List<String>>();
		
		// Groups edge keys by the board line they lie on, so routes that share a line but not an
		// edge still get distinct offsets.
		for(String e: edgesMap.keySet()){
			EdgeInfo ei = edgesMap.get(e);
			
			// Vertical lines are keyed 32 higher, so row 3 (key 3) and column 3 (key 35) do not
			// merge.
			Integer num = Integer.valueOf(ei.lineCoord);
			if(!ei.horizontal)
				num+=32;
			
			List<String> li = lineEdgeKeys.get(num);
			if(li==null)
				li = new ArrayList<String>();
			li.add(e);
			lineEdgeKeys.put(num, li);
			
			
		}
		
		//rescale for each line
		for( Integer l: lineEdgeKeys.keySet()){
			
			// lineOffsets gathers every route that uses any edge on this line, so a route keeps one
			// offset along the whole line even across separate edges.
			Map<Integer,Float> lineOffsets = new HashMap<Integer,Float>();
			
			List<String> edgeKeys = lineEdgeKeys.get(l);
			
			// Gathers every route index used anywhere on this line; each route then gets one
			// offset that holds along the whole line.
			for(int oo=0; oo<edgeKeys.size(); oo++){
				EdgeInfo ei =edgesMap.get(edgeKeys.get(oo));
				for(Integer id:ei.offsets.keySet()){
					if(lineOffsets.get(id)==null)
						lineOffsets.put(id, new Float(0));
				}			
			}	
			
			if(lineOffsets.keySet().size()>0){
				int i=0;
				for(Integer id:lineOffsets.keySet()){
					Float f=lineOffsets.get(id);
					if(f==null)
						continue;
					
					// Spreads routes out from the center line: i = 0,1,2,3,4 give p = 0,1,-1,2,-2.
					// The order follows HashMap iteration, not route index.
					int c=i%2==1?i+1:-i; 
					int p = c/2;
					i++;
					
					// Turns a step of 11 pixels into cell units; with cellSize 110, p = -1 gives
					// -0.1 cells.
					lineOffsets.put(id, new Float(p*11/cellSize));
					
				}
			}
		
			// Writes the line's offsets back into each edge, so the drawing pass can read them by
			// edge key.
			for(int oo=0; oo<edgeKeys.size(); oo++){
				EdgeInfo ei =edgesMap.get(edgeKeys.get(oo));
				for(Integer id:ei.offsets.keySet()){
					Float f = lineOffsets.get(id);
					ei.offsets.put(id, f);
				}			
			}	
			
			
		
		}
	
		///draw edges
	
		List<Segment> segments = new ArrayList<CheckView.Segment>();
		
		// counter numbers segments across all routes, which decides where arrowheads go; ncol is
		// the color of the current route.
		int counter=0;int ncol=0;
		for (int jj = 0; jj < alternativeRoutes.size(); jj++) {

			Route r = alternativeRoutes.get(jj);
			List<Position> currRoute = r.getRouteToTarget();
			if (currRoute == null || currRoute.size() <= 0) 
				continue;
			
			// Recorded for the marker pass, which sorts these entries.
			RouteOrder ro = new RouteOrder();
			ro.routeIndex=jj;
			ro.routeLength=currRoute.size();
			
			routesOrder.add(ro);
			
			
			Position pPos = currRoute.get(0);
			Piece startPoint = new Piece();
			Piece endPoint = new Piece();

			for(int kk = 1; kk < currRoute.size(); kk++){//for each piece involved in the route
				counter++;
				Position currPos = currRoute.get(kk);
			
				EdgeInfo eInfo = edgesMap.get(edgeKey(pPos, currPos));
				Float value =eInfo.offsets.get(jj);

				// Only the first segment computes its start; each later segment starts where the
				// previous one ended.
				if(kk==1){
					float startX; float startY;
					startX = pPos.getRow() ; startY = pPos.getCol();

					if(eInfo.horizontal)
						startX+=value;
					else
						startY+=value;
					
					startPoint=cellCenter(startX, startY, shift);


				}
				
				float endX;float endY;

				if (kk < currRoute.size() - 1) {
					Position nextPos = currRoute.get(kk + 1);
					EdgeInfo nextEdgeInfo = edgesMap.get(edgeKey(currPos, nextPos));
					Float nextOffset =nextEdgeInfo.offsets.get(jj);
					
					// When the route turns, the vertex uses both edges' offsets, so the offset
					// lines meet at a corner and do not overshoot.
					if((eInfo.horizontal)^(nextEdgeInfo.horizontal)){
						if(eInfo.horizontal){
							endX = currPos.getRow()+value; endY=nextPos.getCol()+nextOffset;
						}else{
							endX = nextPos.getRow()+nextOffset; endY=currPos.getCol()+value;
						}
						
					
					}else{
						endX = currPos.getRow(); endY = currPos.getCol();
						if(!eInfo.horizontal)
							endY+=value;
						else
							endX+=value;

					}
					
					
					
				} else {//last move

					endX = currPos.getRow(); endY = currPos.getCol();
					if(!eInfo.horizontal)
						endY+=value;
					else
						endX+=value;
				
				
				}
				endPoint = cellCenter(endX, endY, shift);

				// Only odd-numbered segments (1st, 3rd, 5th...) get an arrowhead, which keeps
				// dense route bundles readable.
				if(counter%2==1){
					Segment seg= new Segment();
					seg.segmentPaint=dotPaints[ncol];
					seg.start=new Piece(startPoint);
					seg.end=new Piece(endPoint);

					segments.add(seg);
				}

				canvas.drawLine(startPoint.getCenterx() ,startPoint.getCentery(), 
						endPoint.getCenterx(),endPoint.getCentery(), dotPaints[ncol]);
				
				pPos=currPos;
				startPoint=endPoint;
				

			}

			// Colors cycle through the ten route paints.
			ncol++;
			if(ncol>9)
				ncol=0;

		}
		
		float arrowLength = cellSize * 0.5f;

		// Arrowheads are drawn only after every line, so no later line covers them.
		for(int k=0; k<segments.size(); k++){
			Segment seg = segments.get(k);
			drawArrowHead(seg.segmentPaint, canvas, seg.start.getCenterx(), seg.start.getCentery(), seg.end.getCenterx(), seg.end.getCentery(), arrowLength);
		
		}
		///Draw markers 
		
		Collections.sort(routesOrder, new Comparator<RouteOrder>() {

			@Override
			public int compare(RouteOrder lhs, RouteOrder rhs) {
				// Descending length, so the longest routes claim marker cells first;
				// Collections.sort is stable, so routes of equal length keep their list order.
				return rhs.routeLength - lhs.routeLength;
			}
		
		});
	
		
	// The piece map is rebuilt on every draw, so it only holds markers visible in the latest
	// frame; onTouchEvent hit-tests against it.
	boardAdapter.setPieceMap( new HashMap<Integer,Piece>());
	List<Position> positionTaken = new ArrayList<Position>();
	
		for(int rr=0; rr<routesOrder.size();rr++){
				
			RouteOrder ro = routesOrder.get(rr);
			int jj=ro.routeIndex; 
			int colorIndex;
			
			// Routes past index 9 reuse color 0 and label 1.
			if(jj>9)
				colorIndex=0;
			else
				colorIndex=jj;
			
			
			Route r = alternativeRoutes.get(jj);
			List<Position> currRoute = r.getRouteToTarget();
			if (currRoute == null || currRoute.size() <= 0) 
				continue;
			
		
			Paint p = new Paint(dotPaints[colorIndex]);
			p.setStrokeWidth(1f);
			
			// nextRouteCell picks the first cell of this route, from index 1, that no earlier
			// marker occupies, so markers of routes with shared cells do not stack.
			Piece endPoint = routeEndpointAt( currRoute, nextRouteCell(currRoute, positionTaken) ,shift, edgesMap, jj);
			
			canvas.drawCircle(endPoint.getCenterx(), endPoint.getCentery(), cellSize*0.3f,p);
			
			
			textPaint.setTextSize(cellSize * 0.3f);
			
			String textString = String.valueOf(colorIndex + 1);

			Rect bounds = new Rect();
			textPaint.getTextBounds(textString, 0, textString.length(), bounds);
			int h = bounds.height();
			// The canvas is already rotated 180 degrees here; rotating the label back about (cx,
			// cy + h/2) and drawing its baseline at cy + 1.5h leaves the text upright and
			// vertically centered on the marker, as it is in the plain branch with its baseline at
			// cy + h/2.
			if (!SessionManager.getInstance().isWhite()) {
				canvas.save();
				canvas.rotate(180, endPoint.getCenterx(), endPoint.getCentery()+ h / 2f);
				canvas.drawText(String.valueOf(colorIndex + 1), endPoint.getCenterx(),
						endPoint.getCentery() + 1.5f * h, textPaint);
				canvas.restore();
			} else
				canvas.drawText(String.valueOf(colorIndex + 1), endPoint.getCenterx(),
						endPoint.getCentery() + h / 2f, textPaint);
			
			
			// Keyed by route index, which onTouchEvent passes to setSelectedMove; the center is in
			// unrotated board coordinates.
			boardAdapter.getPieceMap().put(new Integer(jj), endPoint);

		
			
		}
	
		
		}
	
	
	/**
	 * Compares cells by row and column, not by reference.
	 */
	private boolean containsCell(List<Position> positions, Position cell){
		boolean res = false;
		
		
		for(int k=0; k<positions.size(); k++){
			Position p = positions.get(k);
			if(p.getCol()==cell.getCol() && p.getRow()==cell.getRow()){
				res=true;
				break;
			}
			
		}
		
		return res;
		
	}
	
	/**
	 * Draws a textured disc, a ring 1/16 of a cell inside its edge, and a crown at 0.8 of the
	 * radius; the ring paint comes before the pattern paint in the arguments.
	 */
	private void drawPieceWithRing(Canvas canvas, float x, float y, float radius, Paint ring, Paint pattern){
		canvas.drawCircle(x, y, radius, pattern);
		canvas.drawCircle(x, y, radius-cellSize * 0.0625f, ring);
		drawCrown(pattern, canvas, x, y, radius*0.8f);
	}

	/**
	 * Decodes every piece texture and builds all paints, then clears the tap state; the paints are
	 * created once here and reused on every draw.
	 */
	private void initPaints() {

		path = new Path();

		linePaint = new Paint();
		linePaint.setColor(defaultColor);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(50f);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);

		bitmapPaint = new Paint(Paint.DITHER_FLAG);

		// black square background for the board
		blackPatternShader = new BitmapShader(BitmapFactory.decodeResource(
				getResources(), R.drawable.bpattern), Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);

		whitePatternShader = new BitmapShader(BitmapFactory.decodeResource(
				getResources(), R.drawable.wpattern), Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);

		squarePaint = new Paint();
		squarePaint.setStyle(Paint.Style.FILL);
		// Black disc
		blackDiscPaint = createPatternPaint(R.drawable.black2);
		whiteDiscPaint = createPatternPaint(R.drawable.white1);
		// rings and selection marks
		whiteRingPaint = createPatternPaint(R.drawable.white2);
		blackRingPaint = createPatternPaint(R.drawable.black1);
		blackMarkPaint = createPatternPaint(R.drawable.black10);
		whiteMarkPaint = createPatternPaint(R.drawable.white10);
		whiteMarkRingPaint = createPatternPaint(R.drawable.white2);
		blackMarkRingPaint = createPatternPaint(R.drawable.black1);

		// Built in routeColors order, so index k draws route k and its marker label k+1.
		dotPaints = new Paint[10];

		for (int rr = 0; rr < 10; rr++) {

			dotPaints[rr] = new Paint();
			dotPaints[rr].setStyle(Paint.Style.FILL_AND_STROKE);
			dotPaints[rr].setStrokeWidth(6f);
			dotPaints[rr].setDither(true);
			dotPaints[rr].setStyle(Paint.Style.FILL_AND_STROKE);
			dotPaints[rr].setStrokeJoin(Paint.Join.ROUND);
			dotPaints[rr].setStrokeCap(Paint.Cap.ROUND);
			dotPaints[rr].setPathEffect(new CornerPathEffect(10));
			dotPaints[rr].setAntiAlias(true);
			dotPaints[rr].setColor(Color.parseColor(routeColors[rr]));

		}
		
		// Centered alignment lets the marker labels be drawn at the marker's x.
		textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);

		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		this.lightGrayPaint = new Paint();
		lightGrayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		lightGrayPaint.setStrokeWidth(6f);
		lightGrayPaint.setDither(true);
		lightGrayPaint.setStrokeJoin(Paint.Join.ROUND);
		lightGrayPaint.setStrokeCap(Paint.Cap.ROUND);
		lightGrayPaint.setPathEffect(new CornerPathEffect(10));
		lightGrayPaint.setAntiAlias(true);
		lightGrayPaint.setColor(Color.LTGRAY);
		
		
		this.darkGrayPaint = new Paint();
		darkGrayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		darkGrayPaint.setStrokeWidth(6f);
		darkGrayPaint.setDither(true);
		darkGrayPaint.setStrokeJoin(Paint.Join.ROUND);
		darkGrayPaint.setStrokeCap(Paint.Cap.ROUND);
		darkGrayPaint.setPathEffect(new CornerPathEffect(10));
		darkGrayPaint.setAntiAlias(true);
		darkGrayPaint.setColor(Color.DKGRAY);
		
		// Any rebuild of the paints also drops a half-finished start/target selection and
		// marker-picking mode.
		clickCount = 0;
		this.isSelecting=false;

	}

	/**
	 * Returns an index from 1 to size-1 and adds that cell to positionTaken. Route [a,b,c,d] with
	 * b and c taken gives 3. If b, c and d are all taken, it also gives 3, the last cell, because
	 * no free cell remains.
	 */
	int nextRouteCell(List<Position> currRoute, List<Position> positionTaken){
		
		int nextCell=1;
		
		// The first marker placed always goes on index 1, the cell after the route's start.
		if(positionTaken.size()>=1)
			for(nextCell=1; nextCell<currRoute.size(); nextCell++){
				if(!this.containsCell(positionTaken, currRoute.get(nextCell)))
					break;
				if(nextCell>=currRoute.size()-1){
					nextCell=currRoute.size()-1;
					break;
				}
			}
				
		// Recording the chosen cell makes later, shorter routes avoid it.
		positionTaken.add(currRoute.get(nextCell));
		return nextCell;
	
	}

	/**
	 * Clears the selected move, candidates and computing flag, leaves marker mode, and redraws.
	 */
	public void reset() {
		boardAdapter.setSelectedMove(-1);
		boardAdapter.setCandidates(null);
		boardAdapter.setComputing(false);
		this.isSelecting=false;

		invalidate();
	}

	/**
	 * Needs a selected move that indexes into non-null candidates; it reports the helper's current
	 * board with that candidate's route.
	 */
	public void notifyValidMove() {
		if (validMoveListener != null) {
			validMoveListener.onValidMove(getBoardAdapter().getBoard(),
					getBoardAdapter().getCandidates()
							.get(getBoardAdapter().getSelectedMove())
							.getRouteToTarget());
		}
	};

	public MoveHelper getBoardAdapter() {
		return this.boardAdapter;
	}

	/**
	 * Draws in layers: the board squares (rotated for the non-white player), then the file and
	 * rank labels unrotated, then rotated again for pieces, landing marks, alternative routes and
	 * enforced routes. The first canvas.save is restored before the labels, and the second is
	 * restored at the end.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// boardBitmap comes from onSizeChanged, which must run before the first draw.
		canvas.drawBitmap(boardBitmap, 0, 0, bitmapPaint);

		canvasHeight = canvas.getHeight();
		canvasWidth = canvas.getWidth();

		// Rotates about the canvas center, so the board is seen from the other side; onTouchEvent
		// undoes this by mirroring the touch point.
		if (!SessionManager.getInstance().isWhite()) {
			canvas.save();
			canvas.rotate(180, canvasWidth / 2, canvasHeight / 2);
		}

		cellSize = 0;
		offsetX = offsetY = 0f;
		// Integer division: a 1080x1500 canvas gives cellSize 135, offsetY 210 and offsetX 0.
		if (canvasHeight > canvasWidth) {
			offsetY = (canvasHeight - canvasWidth) / 2;
			cellSize = canvasWidth / 8;
		} else {
			offsetX = (canvasWidth - canvasHeight) / 2;
			cellSize = canvasHeight / 8;
		}

		// About 0.433 of a cell, leaving a gap between neighboring pieces; cellSize 135 gives a
		// radius of 58.5.
		float pieceDimension = cellSize / 2f - cellSize
				* 0.066666667f;
		float shift = cellSize / 2f;

		// Draw board

		boolean highlight = ((boardAdapter.getSelectedPosition() != null &&
				boardAdapter.getTargetPosition() != null && boardAdapter.isSelectable())) || 
				!boardAdapter.isSelectable();
		// Squares are highlighted only while a move is selected and either both start and target
		// are set on a selectable board, or the board is not selectable.
		if (boardAdapter.getSelectedMove() < 0)
			highlight = false;

		// Draw Squares
		for (int ii = 0; ii < 8; ii++) {
			for (int jj = 0; jj < 8; jj++) {

				Paint p = squarePaint;
				// squarePaint is shared and mutated, so the shader is set again for every square.
				if ((ii + jj) % 2 == 0)
					p.setShader(whitePatternShader);
				else {
					p.setShader(blackPatternShader);

					// Only squares where (row + column) is odd can be recolored by the helper,
					// which may return a different paint.
					if (highlight)
						p = boardAdapter.colorForSquare(ii, jj, p);
				}

				float left = (offsetX + jj * cellSize);
				float top = (offsetY + ii * cellSize);
				float right = (offsetX + (jj + 1) * cellSize);
				float bottom = (offsetY + (ii + 1) * cellSize);
				canvas.drawRect(left, top, right, bottom, p);
			}
		}
		
		// Labels are drawn without rotation so they read upright for either player.
		if (!SessionManager.getInstance().isWhite()) {
			canvas.restore();
		}
		// Draw Indexes

		for (int i = 0; i < 8; i++) {
			Paint p = squarePaint;
			p.setShader(i % 2 == 0 ? whitePatternShader : blackPatternShader);
			p.setTextSize(cellSize * 0.4f);
			p.setTextSkewX(-0.4f);
			
			// ASCII codes: the white player sees letters A to H left to right, the other player H
			// to A.
			char c = (char) (SessionManager.getInstance().isWhite() ? 65 + i : 72 - i);//'A' or 'H'

			String ch = String
					.valueOf(c);
			Rect bounds = new Rect();
			p.getTextBounds(ch, 0, ch.length(), bounds);

			int w = bounds.width();
			int h = bounds.height();

			// Each letter sits at the bottom right of its column, 1.2 glyph widths in from the
			// column's right edge.
			canvas.drawText(ch, offsetX + (i + 1) * cellSize - 1.2f * w,
					canvasHeight - (0.1f) * h, p);

			// Row digits run 1 to 8 from the bottom for white and 8 to 1 for the other player.
			c = (char) (SessionManager.getInstance().isWhite() ? 49 + i : 56 - i);

			ch = String.valueOf(c);
			p.getTextBounds(ch, 0, ch.length(), bounds);

			w = bounds.width();
			h = bounds.height();

			canvas.drawText(ch, offsetX, offsetY + (8 - i - 1)
					* cellSize + 1.1f * h, p);

		}

		
		// Rotates again for the piece layer; the matching restore is the last statement of onDraw.
		if (!SessionManager.getInstance().isWhite()) {
			canvas.save();
			canvas.rotate(180, canvasWidth / 2, canvasHeight / 2);
		}
		

		// mark the selection
		int mx = -1;
		int my = -1;
		// The start cell is marked only between the start tap and the target tap.
		if (boardAdapter.getSelectedPosition() != null
				&& boardAdapter.getTargetPosition() == null) {
			mx = boardAdapter.getSelectedPosition().getRow();
			my = boardAdapter.getSelectedPosition().getCol();
		}

		// Draw pieces on the board
		if (boardAdapter.getBoard() != null
				&& boardAdapter.getBoard().getField() != null) {

			// The field is stored in rotated coordinates: 8 rows by 7 columns, which cellCenter's
			// formula turns into board squares.
			for (int ii = 0; ii < 8; ii++) {
				for (int jj = 0; jj < 7; jj++) {
					// Same mapping as cellCenter: field row ii, column jj lands on screen column
					// jj+4-ii and screen row jj+ii-3.
					float cx = offsetX + (jj + 4 - ii) * cellSize + shift;
					float cy = offsetY + (jj + ii - 4 + 1) * cellSize + shift;

					Paint cellPaint = null;
					Paint edgePaint = null;
					// Values 12 and 3 are drawn with a crown and 4 and 1 with a plain ring, in the
					// black and white textures respectively; other values leave the square empty.
					// The selected start cell uses the mark textures.
					switch (boardAdapter.getBoard().getField()[ii][jj]) {
					case 12:

						cellPaint = blackDiscPaint;
						if (ii == mx && jj == my) {
							edgePaint = this.blackMarkRingPaint;
							cellPaint = blackMarkPaint;
						} else
							edgePaint = blackRingPaint;

						drawPieceWithRing( canvas,  cx,  cy,  pieceDimension, edgePaint, cellPaint);

						continue;
						
					case 4:
						cellPaint = this.blackDiscPaint;

						if (ii == mx && jj == my) {
							edgePaint = this.blackMarkRingPaint;
							cellPaint = this.blackMarkPaint;
						} else
							edgePaint = blackRingPaint;

						drawRing(canvas, cx, cy, pieceDimension, cellPaint,
								edgePaint);

						continue;

					case 1:

						cellPaint = whiteDiscPaint;

						if (ii == mx && jj == my) {
							edgePaint = whiteMarkRingPaint;
							cellPaint = whiteMarkPaint;
						} else
							edgePaint = whiteRingPaint;

						drawRing(canvas, cx, cy, pieceDimension, cellPaint,
								edgePaint);
						continue;

					case 3:

						cellPaint = whiteDiscPaint;

						if (ii == mx && jj == my) {
							edgePaint = whiteMarkRingPaint;
							cellPaint = whiteMarkPaint;
						} else
							edgePaint = whiteRingPaint;

						drawPieceWithRing( canvas,  cx,  cy,  pieceDimension, edgePaint, cellPaint);

						continue;

						
					default:
						continue;
					}

			

				}
			}
		}// end draw pieces
		
		// Draw Landing position on board after a move

		if (boardAdapter.getSelectedMove() >= 0)
			for (Position np : boardAdapter.getCandidates().get(
					boardAdapter.getSelectedMove()).getRouteToTarget()) {

				// Route positions with bit 0x20 set are drawn as the piece named by the remaining
				// bits, with a cross over it.
				if ((np.getType() & 0x20) == 32) {

					Paint edgePaint;
					int pieceType = np.getType() - 0x20;

					// get to the square in player's point of view
					int col = np.getCol() + np.getRow() - 4 + 1;
					// row here is the screen column and col the screen row, the same mapping as
					// cellCenter.
					int row = (4 - np.getRow() + np.getCol());

					float cx = offsetX + (row) * cellSize + shift;
					float cy = offsetY + (col) * cellSize + shift;

					switch (pieceType) {
					case 4:

						drawRing( canvas,  cx,  cy,  pieceDimension, blackDiscPaint, blackRingPaint);
						edgePaint=lightGrayPaint;
						break;

					case 12:

						drawPieceWithRing( canvas,  cx,  cy,  pieceDimension, blackRingPaint, blackDiscPaint);
						edgePaint=lightGrayPaint;
						break;

					case 1:

						drawRing(canvas, cx, cy, pieceDimension, whiteDiscPaint,
								whiteRingPaint);
						edgePaint=darkGrayPaint;

						break;

					case 3:

						drawPieceWithRing( canvas,  cx,  cy,  pieceDimension, whiteRingPaint, whiteDiscPaint);

						edgePaint=darkGrayPaint;
						break;

					default:
						continue;
					}

					// Black pieces are crossed in light gray and white pieces in dark gray, so the
					// cross stays visible on the piece.
					drawCross(canvas, cx, cy, pieceDimension, edgePaint);

				}

			}
		
		// Routes are drawn for picking only when no move is selected and more than one candidate
		// exists; a single candidate shows no markers.
		if (boardAdapter.getSelectedMove() < 0) {// There are multiple routes not
												// selected

			if( boardAdapter.getCandidates() != null && boardAdapter.getCandidates().size() >1){

			// This block repeats drawRoutes for the helper's candidates, and the two copies must
			// stay in step so marker positions and hit tests agree.
			this.isSelecting=true;
			
			List<RouteOrder> routesOrder = new ArrayList<RouteOrder>(boardAdapter.getCandidates().size());

			Map<String, EdgeInfo> edgesMap = new HashMap<String, EdgeInfo>();

			for (int jj = 0; jj < boardAdapter.getCandidates().size(); jj++) {

				Route r = boardAdapter.getCandidates().get(jj);
				List<Position> currRoute = r.getRouteToTarget();

				if (currRoute == null || currRoute.size() <= 1) 
					continue;

				for (int kk = 1; kk < currRoute.size(); kk++) {//for each piece involved in the route

					Position sp = currRoute.get(kk - 1);
					Position ep = currRoute.get(kk);
					String e = edgeKey(sp, ep);
					EdgeInfo eInfo = edgesMap.get(e);

					if (eInfo == null){
						eInfo = new EdgeInfo();
						

						if (sp.getRow() == ep.getRow()) { // horizontal
							eInfo.lineCoord=ep.getRow(); 
							eInfo.horizontal=true;
							eInfo.startCoord=sp.getCol();
							eInfo.endCoord=ep.getCol();
	
						} else if (sp.getCol() == ep.getCol()) { // vertical
							eInfo.lineCoord=ep.getCol();
							eInfo.horizontal=false;
							eInfo.startCoord=sp.getRow();
							eInfo.endCoord=ep.getRow();


						}

	
					}
					
					if (eInfo.offsets == null)
						eInfo.offsets = new HashMap<Integer, Float>();
					eInfo.offsets.put(new Integer(jj),null);
					edgesMap.put(e, eInfo);
			

				}

			}
			
			//Normalize 
			
			Map<Integer,List<String>> lineEdgeKeys = new HashMap<Integer,List<String>>();
			
			for(String e: edgesMap.keySet()){
				EdgeInfo ei = edgesMap.get(e);
				
				Integer num = Integer.valueOf(ei.lineCoord);
				if(!ei.horizontal)
					num+=32;
				
				List<String> li = lineEdgeKeys.get(num);
				if(li==null)
					li = new ArrayList<String>();
				li.add(e);
				lineEdgeKeys.put(num, li);
				
				
			}
			
			//rescale for each line
			for( Integer l: lineEdgeKeys.keySet()){
				
				Map<Integer,Float> lineOffsets = new HashMap<Integer,Float>();
				
				List<String> edgeKeys = lineEdgeKeys.get(l);
				
				for(int oo=0; oo<edgeKeys.size(); oo++){
					EdgeInfo ei =edgesMap.get(edgeKeys.get(oo));
					for(Integer id:ei.offsets.keySet()){
						if(lineOffsets.get(id)==null)
							lineOffsets.put(id, new Float(0));
					}			
				}	
				
				if(lineOffsets.keySet().size()>0){
					int i=0;
					for(Integer id:lineOffsets.keySet()){
						Float f=lineOffsets.get(id);
						if(f==null)
							continue;
						
						int c=i%2==1?i+1:-i; 
						int p = c/2;
						i++;
						
						// Same spread as in drawRoutes: 0, +11, -11, +22 pixels, converted to
						// cells.
						lineOffsets.put(id, new Float(p*11/cellSize));
						
					}
				}
			
				for(int oo=0; oo<edgeKeys.size(); oo++){
					EdgeInfo ei =edgesMap.get(edgeKeys.get(oo));
					for(Integer id:ei.offsets.keySet()){
						Float f = lineOffsets.get(id);
						ei.offsets.put(id, f);
					}			
				}	
				
				
			
			}
		
			///draw edges
		
			List<Segment> segments = new ArrayList<CheckView.Segment>();
			
			int counter=0;int ncol=0;
			for (int jj = 0; jj < boardAdapter.getCandidates().size(); jj++) {

				Route r = boardAdapter.getCandidates().get(jj);
				List<Position> currRoute = r.getRouteToTarget();
				if (currRoute == null || currRoute.size() <= 0) 
					continue;
				
				RouteOrder ro= new RouteOrder();
				ro.routeIndex=jj;
				ro.routeLength=currRoute.size();
				
				routesOrder.add(ro);
				
				
				Position pPos = currRoute.get(0);
				Piece startPoint = new Piece();
				Piece endPoint = new Piece();

				for(int kk = 1; kk < currRoute.size(); kk++){//for each piece involved in the route
					counter++;
					Position currPos = currRoute.get(kk);
				
					EdgeInfo eInfo = edgesMap.get(edgeKey(pPos, currPos));
					Float value =eInfo.offsets.get(jj);

					if(kk==1){
						float startX; float startY;
						startX = pPos.getRow() ; startY = pPos.getCol();

						if(eInfo.horizontal)
							startX+=value;
						else
							startY+=value;
						
						startPoint=cellCenter(startX, startY,shift);


					}
					
					float endX;float endY;

					if (kk < currRoute.size() - 1) {
						Position nextPos = currRoute.get(kk + 1);
						EdgeInfo nextEdgeInfo = edgesMap.get(edgeKey(currPos, nextPos));
						Float nextOffset =nextEdgeInfo.offsets.get(jj);
						
						if((eInfo.horizontal)^(nextEdgeInfo.horizontal)){
							if(eInfo.horizontal){
								endX = currPos.getRow()+value; endY=nextPos.getCol()+nextOffset;
							}else{
								endX = nextPos.getRow()+nextOffset; endY=currPos.getCol()+value;
							}
							
						
						}else{
							endX = currPos.getRow(); endY = currPos.getCol();
							if(!eInfo.horizontal)
								endY+=value;
							else
								endX+=value;

						}
						
						
						
					} else {//last move

						endX = currPos.getRow(); endY = currPos.getCol();
						if(!eInfo.horizontal)
							endY+=value;
						else
							endX+=value;
					
					
					}
					endPoint = cellCenter(endX, endY, shift);

					// Arrowheads go on every other segment, numbered across all routes.
					if(counter%2==1){
						Segment seg= new Segment();
						seg.segmentPaint=dotPaints[ncol];
						seg.start=new Piece(startPoint);
						seg.end=new Piece(endPoint);

						segments.add(seg);
					}

					canvas.drawLine(startPoint.getCenterx() ,startPoint.getCentery(), 
							endPoint.getCenterx(),endPoint.getCentery(), dotPaints[ncol]);
					
					pPos=currPos;
					startPoint=endPoint;
					

				}

				ncol++;
				if(ncol>9)
					ncol=0;

			}
			float arrowLength = cellSize * 0.5f;

			for(int k=0; k<segments.size(); k++){
				Segment seg = segments.get(k);
				drawArrowHead(seg.segmentPaint, canvas, seg.start.getCenterx(), seg.start.getCentery(), seg.end.getCenterx(), seg.end.getCentery(), arrowLength);
			
			}
			///Draw markers 
			
			Collections.sort(routesOrder, new Comparator<RouteOrder>() {

				@Override
				public int compare(RouteOrder lhs, RouteOrder rhs) {
					return rhs.routeLength - lhs.routeLength;
				}
			
			});
		
			
		boardAdapter.setPieceMap( new HashMap<Integer,Piece>());
		List<Position> positionTaken = new ArrayList<Position>();
		
			for(int rr=0; rr<routesOrder.size();rr++){
					
				RouteOrder ro = routesOrder.get(rr);
				int jj=ro.routeIndex; 
				int colorIndex;
				
				if(jj>9)
					colorIndex=0;
				else
					colorIndex=jj;
				
				
				Route r = boardAdapter.getCandidates().get(jj);
				List<Position> currRoute = r.getRouteToTarget();
				if (currRoute == null || currRoute.size() <= 0) 
					continue;
				
			
				Paint p = new Paint(dotPaints[colorIndex]);
				p.setStrokeWidth(1f);
				
				// Markers are placed from the longest route to the shortest, avoiding cells that
				// already hold a marker.
				Piece endPoint = routeEndpointAt( currRoute, nextRouteCell(currRoute, positionTaken) ,shift, edgesMap, jj);
				
				canvas.drawCircle(endPoint.getCenterx(), endPoint.getCentery(), cellSize*0.3f,p);
				
				
				textPaint.setTextSize(cellSize * 0.3f);
				
				String textString = String.valueOf(colorIndex + 1);

				Rect bounds = new Rect();
				textPaint.getTextBounds(textString, 0, textString.length(), bounds);
				int h = bounds.height();
				if (!SessionManager.getInstance().isWhite()) {
					canvas.save();
					canvas.rotate(180, endPoint.getCenterx(), endPoint.getCentery()+ h / 2f);
					canvas.drawText(String.valueOf(colorIndex + 1), endPoint.getCenterx(),
							endPoint.getCentery() + 1.5f * h, textPaint);
					canvas.restore();
				} else
					canvas.drawText(String.valueOf(colorIndex + 1), endPoint.getCenterx(),
							endPoint.getCentery() + h / 2f, textPaint);
				
				
				boardAdapter.getPieceMap().put(new Integer(jj), endPoint);

			
				
			}
			
			}
		


		}// end draw alternative routes
		
		// Enforced routes replace the candidates before drawing, so the route index of a tapped
		// marker indexes into the enforced list in onTouchEvent; this runs on every draw until a
		// marker tap clears them.
		if(boardAdapter.getEnforcedRoutes()!=null && boardAdapter.getEnforcedRoutes().size()>0){
			boardAdapter.setCandidates(boardAdapter.getEnforcedRoutes());
			
			drawRoutes(boardAdapter.getEnforcedRoutes(), canvas, shift);
			
		}
		// Matches the save made before the piece layer.
		if (!SessionManager.getInstance().isWhite())
			canvas.restore();

	}// End of onDraw

	/**
	 * Forces a square view of the smaller measured side, which keeps cellSize equal on both axes.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int h = getMeasuredHeight();
		int w = getMeasuredWidth();

		int squareDim = Math.min(w, h);

		// If one side measured zero, the other side is used, so the view is not collapsed to
		// nothing.
		if (squareDim == 0)
			squareDim = Math.max(w, h);

		// Caps the side at one billion pixels.
		if (squareDim >= 1000 * 1000 * 1000) {
			squareDim = 1000 * 1000 *1000;
		}
		Log.d("CheckView onMeasure", "h " + h + "w " + w + "squareDim "
				+ squareDim);
		squareSize = squareDim;
		setMeasuredDimension(squareDim, squareDim);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// onDraw draws this bitmap first, so a size change must come before the first draw.
		// markerRadius is 0.3 of min(w, h)/8, the radius of the drawn markers.
		boardBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		// touch radius of a route marker
		markerRadius = (h > w ? (float) w : h) * 0.3f / 8f;

	}

	/**
	 * Holds the board, the candidate routes, the selection and the marker map; the view reads and
	 * writes it from onDraw and onTouchEvent, and most of this class fails if it is null.
	 */
	private MoveHelper boardAdapter;

	/**
	 * Handles only ACTION_DOWN. In normal mode, a first tap is offered as the start cell and a
	 * second as the target, and clickCount advances only when the helper accepts. In marker mode,
	 * a tap on a marker commits that route; a tap elsewhere drops the candidates and leaves marker
	 * mode.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float xc = event.getX();
		float yc = event.getY();
		// Mirrors the touch point through the view center to undo the 180 degree rotation;
		// squareSize equals the canvas side because onMeasure keeps the view square.
		if (!SessionManager.getInstance().isWhite()) {
			xc = squareSize - xc;
			yc = squareSize - yc;
		}
		// Taps are consumed but ignored while highlighting is off or the helper is computing.
		if (boardAdapter.isHighlightEnabled() && !boardAdapter.isComputing()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				if (!this.isSelecting) {
					// Truncation gives screen grid indexes: with offsetX 0 and cellSize 135, x =
					// 300 falls in column 2. The helper turns these into field coordinates.
					int x = (int) ((xc - offsetX) / cellSize);
					int y = (int) ((yc - offsetY) / cellSize);
					// A rejected start tap leaves clickCount at 0, so the next tap is again
					// treated as a start.
					if (clickCount < 1) {
						if (boardAdapter.selectStart(x, y))
							clickCount++;
					} else {
						if (boardAdapter.selectTarget(x, y))
							clickCount=0;
					}
				} else {
					
					// Marker centers are in the unrotated frame, the same frame as the mirrored
					// touch point.
					Set<Integer> pMKeys =boardAdapter.getPieceMap().keySet(); 
					boolean found=false;
					for(Integer k: pMKeys){
					
						int routeId=k.intValue();
						
						Piece p = boardAdapter.getPieceMap().get(routeId);
						
						// Square hit box with half side markerRadius; the first marker found in
						// keySet order wins.
						if (Math.abs(xc - p.getCenterx()) < markerRadius
								&& Math.abs(yc - p.getCentery()) < markerRadius) {
							found=true;
							this.isSelecting=false;
							
							boardAdapter.setSelectedMove(routeId);
							
							break;
							
						}
						
					}
					
					// Enforced routes are cleared on any tap in marker mode, so the next draw
					// stops forcing them into the candidates.
					boardAdapter.setEnforcedRoutes(null);
					if (found) {
						

						// Clamps an out-of-range route index to the last candidate before it is
						// used to index the list.
						if(boardAdapter.getSelectedMove()>= boardAdapter.getCandidates().size()){
							Log.d("CheckView","ERROR Wrong route selected !!! route = "+boardAdapter.getSelectedMove()+ " # routes is "+boardAdapter.getCandidates().size());
							
							boardAdapter.setSelectedMove(boardAdapter.getCandidates().size()-1);
							
						}
						// Commits the chosen route: its resulting field becomes the board,
						// checkTurn2Super is given the route's positions, and the listener is
						// notified.
						boardAdapter.setBoard(boardAdapter.getCandidates()
								.get(boardAdapter.getSelectedMove()).getInField());
						
						boardAdapter.getBoard().checkTurn2Super(boardAdapter.getCandidates()
								.get(boardAdapter.getSelectedMove()).getRouteToTarget());
						boardAdapter.setMultipleMoves(false);

						notifyValidMove();
						
					} else {
						// A tap outside every marker cancels the choice; the candidates are
						// dropped and the board is redrawn without routes.
						this.isSelecting=false;
						clickCount=0;
						boardAdapter.setCandidates(null);
						invalidate();

					}

					
				}

				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				break;

			// Returning false for other actions lets the framework pass those events on.
			default:
				return false;
			}
		}
		// Returned for every handled action, and also when taps are ignored, so the view keeps the
		// gesture.
		return true;
	}

	public void setBoardAdapter(MoveHelper boardAdapter) {
		this.boardAdapter = boardAdapter;
	}

	public void setOnValidMoveListener(OnValidMoveListener listener) {
		this.validMoveListener = listener;
	}

	/**
	 * Called with the board after a route is committed, and that route's positions.
	 */
	public static interface OnValidMoveListener {
		public void onValidMove(Board board, List<Position> route);
	}

}
