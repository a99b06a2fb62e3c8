/*
 * A component whose children are positioned relative to its own top-left corner. process() updates
 * the children before itself. draw() paints its own content, then the children in list order, then
 * an overlay, all inside its translated and clipped canvas. Touch points are converted to child
 * coordinates and handed to the last-added child that contains them, so later children lie on top;
 * the container handles the event itself only when no child contains the point.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Canvas;

import java.util.ArrayList;

public class TacticsBossScreenComponentContainer extends TacticsBossScreenComponent {
	protected ArrayList<TacticsBossScreenComponent> _component_list;

	public TacticsBossScreenComponentContainer(TacticsBossMainView root) {
		super(root);
		_component_list = new ArrayList<TacticsBossScreenComponent>();
	}

	public void addComponent(TacticsBossScreenComponent comp) {
		if (comp != null) {
			this._component_list.add(comp);
		}
	}

	/**
	 * x and y are in this container's local coordinates.
	 */
	public void addComponent(TacticsBossScreenComponent comp, int x, int y) {
		if (comp != null) {
			comp.setPosition(x, y);
			this._component_list.add(comp);
		}
	}

	public int getChildComponentNum() {
		return (_component_list == null) ? 0 : _component_list.size();
	}

	public boolean removeComponent(TacticsBossScreenComponent comp) {
		boolean ret = false;

		// Returns false for a null child or one not in the list.
		if (comp != null && this._component_list.contains(comp) == true) {
			this._component_list.remove(comp);
			ret = true;
		}

		return ret;
	}

	public void removeAllComponents() {
		_component_list.clear();
	}

	@Override
	public void process() {
		for (int i = 0; i < _component_list.size(); i++) {
			TacticsBossScreenComponent comp = _component_list.get(i);
			if (comp != null) {
				comp.process();
			}
		}

		this.processComponent();
	}

	@Override
	public void draw(Canvas cv) {
		if (this.isVisible()) {
			cv.save();

			cv.translate(_x, _y);
			cv.clipRect(0, 0, _width, _height);

			// The children draw with the container's translation already applied, so their own
			// _x/_y are offsets inside it and the container's clip also limits them.
			this.drawComponent(cv);

			for (int i = 0; i < _component_list.size(); i++) {
				TacticsBossScreenComponent comp = _component_list.get(i);
				if (comp != null) {
					comp.draw(cv);
				}
			}
			
			this.drawComponentOverlay(cv);
			
			cv.restore();
		}
	}

	protected void processComponent() {
	}

	protected void drawComponentOverlay(Canvas cv)
	{
		
	}
	
	protected void drawComponent(Canvas cv) {
	}

	public void onTouchDown(int in_x, int in_y) {
		boolean processed = false;
		if (this.isVisible() && this.contains(in_x, in_y)) {
			int child_x = in_x - _x;
			int child_y = in_y - _y;

			for (int i = 0; i < _component_list.size(); i++) {
				// Walks the list from the end so the child drawn last wins: if children A and then
				// B overlap at the point, B gets the event and A does not.
				TacticsBossScreenComponent comp = _component_list.get(_component_list.size() - 1 - i);
				if (comp != null && comp.contains(child_x, child_y)) {
					comp.onTouchDown(child_x, child_y);
					processed = true;
					break;
				}
			}
			
			// The container's own hooks run only when no child took the event, so its touch start
			// point is not recorded for a touch that began on a child.
			if(processed == false) {
				super.onTouchDown(in_x, in_y);
			}
		}
	}

	public void onTouchMove(int in_x, int in_y) {
		boolean processed = false;

		if (this.isVisible() && this.contains(in_x, in_y)) {
			int child_x = in_x - _x;
			int child_y = in_y - _y;

			for (int i = 0; i < _component_list.size(); i++) {
				TacticsBossScreenComponent comp = _component_list.get(_component_list.size() - 1 - i);
				if (comp != null && comp.contains(child_x, child_y)) {
					comp.onTouchMove(child_x, child_y);
					processed = true;
					break;
				}
			}

			if (processed == false) {
				super.onTouchMove(in_x, in_y);
			}
		}
	}

	public void onTouchUp(int in_x, int in_y) {
		boolean processed = false;

		if (this.isVisible() && this.contains(in_x, in_y)) {
			int child_x = in_x - _x;
			int child_y = in_y - _y;

			for (int i = 0; i < _component_list.size(); i++) {
				TacticsBossScreenComponent comp = _component_list.get(_component_list.size() - 1 - i);
				if (comp != null && comp.contains(child_x, child_y)) {
					comp.onTouchUp(child_x, child_y);
					processed = true;
					break;
				}
			}

			if (processed == false) {
				super.onTouchUp(in_x, in_y);
			}
		}
	}
}
