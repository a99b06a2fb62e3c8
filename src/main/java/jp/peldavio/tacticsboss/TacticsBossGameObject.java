/*
 * Holds the base state of every object on the game board: an id, a type code, a status, a validity
 * flag, a grid position with direction and size, and an optional bitmap list. All three
 * constructors run init first, which takes the next id from a static counter and sets defaults.
 * The data constructor then overwrites id, type and geometry from a GameObjectData record, and the
 * copy constructor copies state through assign. Cell bounds come from the position truncated to
 * int; containts tests a point against those cells, and getDistance measures between positions.
 * Subclasses must supply setObjectType.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;

public abstract class TacticsBossGameObject {
    public static final int OBJ_STATUS_NONE = 0;

    public static final int OBJ_TYPE_NONE = 0;

    /**
     * Type codes group by high nibble: players 0x1_, field objects 0x2_, extra objects 0x3_. Each
     * mask equals its group base, but the bits overlap: 0x31 & OBJ_TYPE_PLAYER_MASK is 0x10 and
     * 0x31 & OBJ_TYPE_FIELDOBJ_MASK is 0x20. So a non-zero mask test alone does not separate the
     * extra group from the other two.
     */
    public static final int OBJ_TYPE_PLAYER = 0x10;
    public static final int OBJ_TYPE_PLAYER_MASK = 0x10;
    public static final int OBJ_TYPE_PLAYER_HUMAN_MEMBER = 0x11;
    public static final int OBJ_TYPE_PLAYER_CPU_MEMBER = 0x12;
    public static final int OBJ_TYPE_PLAYER_BOSS = 0x13;

    public static final int OBJ_TYPE_FIELDOBJ = 0x20;
    public static final int OBJ_TYPE_FIELDOBJ_MASK = 0x20;
    public static final int OBJ_TYPE_FIELDOBJ_BOMB = 0x22;
    public static final int OBJ_TYPE_FIELDOBJ_PITFALL = 0x23;
    public static final int OBJ_TYPE_FIELDOBJ_CIRCLE = 0x24;
    public static final int OBJ_TYPE_FIELDOBJ_BOX = 0x25;
    public static final int OBJ_TYPE_FIELDOBJ_CANNON = 0x26;

    public static final int OBJ_TYPE_EXTRAOBJ = 0x30;
    public static final int OBJ_TYPE_EXTRAOBJ_MASK = 0x30;
    public static final int OBJ_TYPE_EXTRAOBJ_SKILL_SHOT = 0x31;
    public static final int OBJ_TYPE_EXTRAOBJ_BULLET = 0x32;
    public static final int OBJ_TYPE_EXTRAOBJ_BOSS_FLAME = 0x33;
    public static final int OBJ_TYPE_EXTRAOBJ_BOSS_CROSS = 0x34;
    public static final int OBJ_TYPE_EXTRAOBJ_BOSS_XCROSS = 0x35;
    public static final int OBJ_TYPE_EXTRAOBJ_BOSS_THUNDER = 0x36;
    public static final int OBJ_TYPE_EXTRAOBJ_BOSS_POISON_FOG = 0x37;
    public static final int OBJ_TYPE_EXTRAOBJ_BOSS_BLINDER = 0x38;

    /**
     * Shared counter that numbers objects in construction order; init reads it and then increments
     * it, and the data constructor afterwards replaces that id with the record's own ObjectID.
     */
    private static int _obj_id_val = 0;

    protected TacticsBossMainActivity _activity;

    private boolean _inited;
    protected int _status;
    private int _status_changed_ms;
    protected boolean _valid;
    int _object_id;
    protected int _obj_type;
    protected TacticsBossPoint2D _position;
    protected int _direction;
    protected double _width;
    protected double _height;
    protected Bitmap[] _image_array;

    public TacticsBossGameObject(){
        init();
    }

    public TacticsBossGameObject(TacticsBossGameData.GameObjectData object_data){
        init();

        _object_id = object_data.ObjectID;
        _obj_type = object_data.ObjectType;
        _position = new TacticsBossPoint2D(object_data.Position);
        _direction = object_data.Direction;
        _width = object_data.Width;
        _height = object_data.Height;
        _image_array = object_data.ImageList;
    }

    public TacticsBossGameObject(TacticsBossGameObject src) {
        init();
        if (src != null) {
            assign(src);
        }
    }

    protected void init(){
        // The _inited guard means the defaults and the id are set once per instance, even if a
        // subclass calls init again after construction.
        if (!_inited) {
            _inited = true;

            _object_id = _obj_id_val;
            _obj_id_val ++;

            _activity = TacticsBossMainActivity.instance;

            _obj_type = OBJ_TYPE_NONE;
            _status = OBJ_STATUS_NONE;
            _position = new TacticsBossPoint2D(0.0, 0.0);
            _width = 1.0;
            _height = 1.0;

            _image_array = null;

            _valid = true;
        }
    }

    /**
     * Copies type, status, a new Point2D of the position, direction, size and validity. The object
     * id and image array are left as they were, so an object built by the copy constructor keeps
     * its own fresh id and has no images. For null it returns false and changes nothing.
     */
    public boolean assign(TacticsBossGameObject src){
        boolean ret;

        if (src == null){
            ret = false;
        }
        else {
            _obj_type = src._obj_type;
            _status = src._status;
            _position = new TacticsBossPoint2D(src._position);
            _direction = src._direction;
            _width = src._width;
            _height = src._height;
            _valid = src._valid;

            ret = true;
        }
        return ret;
    }

    public int getStatus(){
        return _status;
    }

    public void setStatus(int status){
        _status = status;
    }

    public int getStatusChangedMS(){
        return _status_changed_ms;
    }

    /**
     * setStatus leaves this time unchanged; callers record the change time separately.
     */
    public void setStatusChangedMS(int ms){
        _status_changed_ms = ms;
    }

    public boolean isValid() {
        return _valid;
    }

    public void setValid(boolean valid) {
        _valid = valid;
    }

    public int getObjectID() {
        return _object_id;
    }

    public int getObjectType(){
        return _obj_type;
    }
    public abstract void setObjectType(int obj_type);

    /**
     * Returns the object's own point, so changes a caller makes to it move this object.
     */
    public TacticsBossPoint2D getPosition(){
        return _position;
    }

    /**
     * Writes into the existing point instead of replacing it, so anyone holding the reference from
     * getPosition sees the move.
     */
    public void setPosition(TacticsBossPoint2D position){
        _position.setPosition(position);
    }

    public void setPosition(double x, double y){
        _position.setPosition(x, y);
    }

    public void setPosition(double x, double y, int direction){
        _position.setPosition(x, y);
        _direction = direction;
    }

    /**
     * Example: position (2.5, 3.0), width 2, height 1 gives columns 2..3 and row 3, so x in [2, 4)
     * and y in [3, 4) count as inside.
     */
    public boolean containts(double x, double y) {
        return (x >= getLeftCol() && x < getRightCol()+1 && y >= getTopRow() && y < getBottomRow()+1);
    }

    public int getLeftCol(){
        return (int)_position.getX();
    }

    public int getRightCol(){
        return (int)(_position.getX() + (_width - 1));
    }

    public int getTopRow(){
        return (int)(_position.getY());
    }

    public int getBottomRow(){
        return (int)(_position.getY() + _height - 1);
    }

    public double getX(){
        return _position.getX();
    }

    public double getY(){
        return _position.getY();
    }

    /**
     * Copies the references into a fresh array, so later changes to the caller's array don't reach
     * this object; null or empty input leaves the list null.
     */
    public void setImageList(Bitmap[] images){
        _image_array = null;

        if (images != null && images.length >= 1) {
            _image_array = new Bitmap[images.length];
            for (int i=0; i<images.length; i++) {
                _image_array[i] = images[i];
            }
        }
    }

    public Bitmap getImage(int index){
        if (_image_array == null || _image_array.length < 1 ||
                index < 0 || index >= _image_array.length) {
            return null;
        }

        return _image_array[index];
    }

    /**
     * A null argument gives 0.0 rather than failing.
     */
    public double getDistance(TacticsBossGameObject obj){
        return (obj == null) ? 0.0 : _position.getDistance(obj._position);
    }

    public double getWidth() {
        return _width;
    }

    public double getHeight() {
        return _height;
    }

    public int getDirection(){
       return _direction;
    }

    public void setDirection(int direction){
        _direction = direction;
    }

    public void destroy(){
        if (_image_array != null) {
            _image_array = null;
        }
    }
}
