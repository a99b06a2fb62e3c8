/*
 * A component holding an ordered list of children positioned relative to its own origin. process
 * runs each child before the container's own processComponent. draw paints the container, then the
 * children in list order, then an overlay, all inside its translated and clipped canvas. A touch
 * goes to the last-listed child that contains it, or else to the container's own hooks.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Canvas;

import java.util.ArrayList;

public class ScreenComponentContainer extends ScreenComponent {

	protected ArrayList<ScreenComponent> _component_list;
	
	public ScreenComponentContainer(ScreenComponentView root) {
		super(root);
		_component_list = new ArrayList<ScreenComponent>();
	}

	public void addComponent(ScreenComponent comp){
		if(comp != null) _component_list.add(comp);
	}

	/* addComponent(component, x, y)		Add component & Set relative position within the container	*/	
	public void addComponent(ScreenComponent comp, int x, int y){
		if(comp != null){
			// The position is relative to the container, because draw and touch dispatch shift by
			// the container's offset before reaching children.
			comp.setPosition(x, y);
			_component_list.add(comp);
		}
	}
	
	public int getChildComponentNum(){
		return _component_list == null ? 0 : _component_list.size();
	}

	public boolean removeComponent(ScreenComponent comp){
		boolean result = false;

		if(comp != null){
			// Removes only the first matching entry; returns false for null or absent components.
			if(_component_list.contains(comp)){
				_component_list.remove(comp);	
				result = true;
			}
		}
		return result;
	}
	
	public void removeAllComponents(){
		_component_list.clear();
	}

	public void process(){
		for(int i=0; i<_component_list.size(); i++){
			ScreenComponent comp = _component_list.get(i);
			if(comp != null) comp.process();
		}

		processComponent();
	}

	protected void processComponent(){}

	public void draw(Canvas cv){
		if(isVisible()){
			cv.save();
			cv.translate(_x, _y);
			cv.clipRect(0, 0,  _width, _height);

			drawComponent(cv);

			// Later children draw over earlier ones and are clipped to the container's bounds,
			// since the clip is still active.
			for(int i=0; i<_component_list.size(); i++){
				ScreenComponent comp = _component_list.get(i);
				if(comp != null) comp.draw(cv);
			}

			// The overlay is drawn after the children so it appears above them.
			drawComponentOverlay(cv);

			cv.restore();
		}
	}	

	protected void drawComponentOverlay(Canvas cv){
	}
	
	protected void drawComponent(Canvas cv){
	}

	public void onTouchDown(int x, int y){
		if(isVisible() && contains(x, y)){
			// Converts to container-local coordinates, which is the children's parent space: a
			// container at (100,50) touched at (130,60) gives (30,10).
			int child_x = x - _x;
			int child_y = y - _y;
			boolean processed = false;

			for(int i=0; i<_component_list.size(); i++) {
				// Walks from the end so the child drawn on top gets the touch first; only one
				// child receives it.
				ScreenComponent comp = _component_list.get(_component_list.size() - 1 - i);
				if(comp != null){
					if(comp.contains(child_x, child_y)){
						comp.onTouchDown(child_x, child_y);
						processed = true;
						break;
					}
				}
			}
			// The container's own hooks run only when no child was hit; super checks contains
			// again and converts to local coordinates itself.
			if(processed == false) super.onTouchDown(x, y);
		}
	}

	public void onTouchMove(int x, int y){
		if(isVisible() && contains(x, y)){
			int child_x = x - _x;
			int child_y = y - _y;
			boolean processed = false;

			for(int i=0; i<_component_list.size(); i++) {
				// Same top-first dispatch as touch down, so a move that leaves one child's area
				// goes to whichever child now contains the point, or to the container.
				ScreenComponent comp = _component_list.get(_component_list.size() - 1 - i);
				if(comp != null){
					if(comp.contains(child_x, child_y)){
						comp.onTouchMove(child_x, child_y);
						processed = true;
						break;
					}
				}
			}
			if(processed == false) super.onTouchMove(x, y);
		}
	}

	public void onTouchUp(int x, int y){
		if(isVisible() && contains(x, y)){
			int child_x = x - _x;
			int child_y = y - _y;
			boolean processed = false;

			for(int i=0; i<_component_list.size(); i++) {
				ScreenComponent comp = _component_list.get(_component_list.size() - 1 - i);
				if(comp != null){
					if(comp.contains(child_x, child_y)){
						comp.onTouchUp(child_x, child_y);
						processed = true;
						break;
					}
				}
			}
			if(processed == false) super.onTouchUp(x, y);
		}
	}
}
