/*
 * Holds packing-machine settings as private int fields, each with a plain getter and setter. No
 * setter checks ranges or links one field to another, and every field starts at Java's default of
 * 0 until set. MotionControl's native SetPackerParam and GetPackerParam both take an instance of
 * this class as an argument and return an int, so a caller creates or reuses an object and passes
 * it in rather than receiving a new one. toString prints most fields for logging but leaves out
 * front_middle_tension and sealing_diatance_adjust.
 */
package ValneVex.Packager;

public class ParamPack {

    /**
     * Concatenates names and values in a fixed order, from heat_temperature to film_width; for a
     * new instance it gives "ParamPack{heat_temperature=0, heat_time=0, ...}" with every value 0.
     * Because front_middle_tension and sealing_diatance_adjust are left out, changes to them do
     * not show in this output.
     */
    @Override
    public String toString() {
        return "ParamPack{" +
                "heat_temperature=" + heat_temperature +
                ", heat_time=" + heat_time +
                ", stretch=" + stretch +
                ", heat_fan=" + heat_fan +
                ", average_heat=" + average_heat +
                ", rise_position=" + rise_position +
                ", tray=" + tray +
                ", pack_condition=" + pack_condition +
                ", supply_speed=" + supply_speed +
                ", pack_speed=" + pack_speed +
                ", depth=" + depth +
                ", width=" + width +
                ", bottom=" + bottom +
                ", height=" + height +
                ", front_middle_strain=" + front_middle_strain +
                ", front_side_strain=" + front_side_strain +
                ", rear_side_strain=" + rear_side_strain +
                ", both_sides_stretch=" + both_sides_stretch +
                ", front_strain=" + front_strain +
                ", rear_strain=" + rear_strain +
                ", both_sides_strain=" + both_sides_strain +
                ", front_rear_stretch=" + front_rear_stretch +
                ", cooling_time=" + cooling_time +
                ", heat_position=" + heat_position +
                ", film_length=" + film_length +
                ", torque_pack=" + torque_pack +
                ", front_panel=" + front_panel +
                ", rear_panel=" + rear_panel +
                ", front_shrink_length=" + front_shrink_length +
                ", front_shrink_time=" + front_shrink_time +
                ", rear_shrink_length=" + rear_shrink_length +
                ", rear_shrink_time=" + rear_shrink_time +
                ", side_panel_move_time=" + side_panel_move_time +
                ", side_panel_move_length=" + side_panel_move_length +
                ", front_rear_strain=" + front_rear_strain +
                ", lifter_down_on=" + lifter_down_on +
                ", film_width=" + film_width +
                '}';
    }

    /**
     * front_middle_tension is its own field, separate from front_middle_strain; setting one leaves
     * the other unchanged.
     */
    public int getFront_middle_tension() {
        return front_middle_tension;
    }

    /**
     * Stores the value as given; it is missing from toString output, so check it with the getter.
     */
    public void setFront_middle_tension(int front_middle_tension) {
        this.front_middle_tension = front_middle_tension;
    }

    /**
     * film_width is declared just below these accessors and is the last value printed by toString.
     */
    public int getFilm_width() {
        return film_width;
    }

    /**
     * Any int is accepted, including zero and negative values.
     */
    public void setFilm_width(int film_width) {
        this.film_width = film_width;
    }

    //进膜宽度
    private int film_width;


    //制热温度
    private int heat_temperature;
    //制热时间
    private int heat_time;
    //延展度
    private int stretch;
    //制热风扇
    private int heat_fan;
    //平均制热
    private int average_heat;
    //升降机上升至最高点停留
    private int rise_position;
    //打包盘
    private int tray;
    //打包状况
    private int pack_condition;
    //供膜速度
    private int supply_speed;
    //打包速度
    private int pack_speed;
    //深度
    private int depth;
    //宽度
    private int width;
    //底部
    private int bottom;
    //高度
    private int height;
    //增加中间张力
    private int front_middle_tension;
    //前中张力
    private int front_middle_strain;
    //前侧张力
    private int front_side_strain;
    //后侧张力
    private int rear_side_strain;
    //两边延展度
    private int both_sides_stretch;
    //前张力
    private int front_strain;
    //后张力
    private int rear_strain;
    //两边张力
    private int both_sides_strain;
    //前后延展度
    private int front_rear_stretch;
    //收缩后冷风延时
    private int cooling_time;
    //热封部等候位置
    private int heat_position;
    //封膜长度
    private int film_length;
    //封膜转矩
    private int torque_pack;
    //前面板
    private int front_panel;
    //后面板
    private int rear_panel;
    //前收缩长度
    private int front_shrink_length;
    //前收缩时间
    private int front_shrink_time;
    //后收缩长度
    private int rear_shrink_length;
    //后收缩时间
    private int rear_shrink_time;
    //十字板移动时间
    private int side_panel_move_time;
    //十字板移动长度
    private int side_panel_move_length;
    //前后张力
    private int front_rear_strain;
    //封口
    private int sealing_diatance_adjust;


    //升降机下点开
    private int lifter_down_on;

    /**
     * The name is used with its own spelling here, and the field is not printed by toString.
     */
    public int getSealing_diatance_adjust() {
        return sealing_diatance_adjust;
    }

    public void setSealing_diatance_adjust(int sealing_diatance_adjust) {
        this.sealing_diatance_adjust = sealing_diatance_adjust;
    }

    /**
     * Like every setter in this class, it stores the argument unchanged and returns nothing, so a
     * value is only checked, if at all, wherever the object is used later.
     */
    public void setHeat_temperature(int heat_temperature) {
        this.heat_temperature = heat_temperature;
    }

    public void setHeat_time(int heat_time) {
        this.heat_time = heat_time;
    }

    /**
     * stretch, both_sides_stretch and front_rear_stretch are three separate fields; setting one
     * does not change the others.
     */
    public void setStretch(int stretch) {
        this.stretch = stretch;
    }

    public void setHeat_fan(int heat_fan) {
        this.heat_fan = heat_fan;
    }

    public void setAverage_heat(int average_heat) {
        this.average_heat = average_heat;
    }

    public void setRise_position(int rise_position) {
        this.rise_position = rise_position;
    }

    public void setTray(int tray) {
        this.tray = tray;
    }

    public void setPack_condition(int pack_condition) {
        this.pack_condition = pack_condition;
    }

    public void setSupply_speed(int supply_speed) {
        this.supply_speed = supply_speed;
    }

    public void setPack_speed(int pack_speed) {
        this.pack_speed = pack_speed;
    }

    /**
     * depth, width, bottom and height are independent; no relation between them is enforced, so
     * for example height may be set below bottom.
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The seven strain fields (front_middle, front_side, rear_side, front, rear, both_sides and
     * front_rear) are all stored separately; setting both_sides_strain does not update
     * front_side_strain or rear_side_strain.
     */
    public void setFront_middle_strain(int front_middle_strain) {
        this.front_middle_strain = front_middle_strain;
    }

    public void setFront_side_strain(int front_side_strain) {
        this.front_side_strain = front_side_strain;
    }

    public void setRear_side_strain(int rear_side_strain) {
        this.rear_side_strain = rear_side_strain;
    }

    public void setBoth_sides_stretch(int both_sides_stretch) {
        this.both_sides_stretch = both_sides_stretch;
    }

    public void setFront_strain(int front_strain) {
        this.front_strain = front_strain;
    }

    public void setRear_strain(int rear_strain) {
        this.rear_strain = rear_strain;
    }

    public void setBoth_sides_strain(int both_sides_strain) {
        this.both_sides_strain = both_sides_strain;
    }

    public void setFront_rear_stretch(int front_rear_stretch) {
        this.front_rear_stretch = front_rear_stretch;
    }

    /**
     * cooling_time is a plain int with no unit conversion here; the number stored is the number
     * read back.
     */
    public void setCooling_time(int cooling_time) {
        this.cooling_time = cooling_time;
    }

    public void setHeat_position(int heat_position) {
        this.heat_position = heat_position;
    }

    public void setFilm_length(int film_length) {
        this.film_length = film_length;
    }

    public void setTorque_pack(int torque_pack) {
        this.torque_pack = torque_pack;
    }

    public void setFront_panel(int front_panel) {
        this.front_panel = front_panel;
    }

    public void setRear_panel(int rear_panel) {
        this.rear_panel = rear_panel;
    }

    /**
     * The front and rear shrink settings come in length and time pairs; each of the four values is
     * set on its own.
     */
    public void setFront_shrink_length(int front_shrink_length) {
        this.front_shrink_length = front_shrink_length;
    }

    public void setFront_shrink_time(int front_shrink_time) {
        this.front_shrink_time = front_shrink_time;
    }

    public void setRear_shrink_length(int rear_shrink_length) {
        this.rear_shrink_length = rear_shrink_length;
    }

    public void setRear_shrink_time(int rear_shrink_time) {
        this.rear_shrink_time = rear_shrink_time;
    }

    /**
     * side_panel_move_time and side_panel_move_length are stored separately, and neither is
     * derived from the other.
     */
    public void setSide_panel_move_time(int side_panel_move_time) {
        this.side_panel_move_time = side_panel_move_time;
    }

    public void setSide_panel_move_length(int side_panel_move_length) {
        this.side_panel_move_length = side_panel_move_length;
    }

    public void setFront_rear_strain(int front_rear_strain) {
        this.front_rear_strain = front_rear_strain;
    }

    /**
     * Although the name reads like a switch, it is an int, so values other than 0 and 1 are stored
     * as given.
     */
    public void setLifter_down_on(int lifter_down_on) {
        this.lifter_down_on = lifter_down_on;
    }
    /**
     * Each getter returns the stored field, or 0 for a field never set on this object.
     */
    public int getHeat_temperature() {
        return heat_temperature;
    }

    public int getHeat_time() {
        return heat_time;
    }

    public int getStretch() {
        return stretch;
    }

    public int getHeat_fan() {
        return heat_fan;
    }

    public int getAverage_heat() {
        return average_heat;
    }

    public int getRise_position() {
        return rise_position;
    }

    public int getTray() {
        return tray;
    }

    public int getPack_condition() {
        return pack_condition;
    }

    public int getSupply_speed() {
        return supply_speed;
    }

    public int getPack_speed() {
        return pack_speed;
    }

    public int getDepth() {
        return depth;
    }

    public int getWidth() {
        return width;
    }

    public int getBottom() {
        return bottom;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns front_middle_strain, not front_middle_tension; the two are read by different
     * getters.
     */
    public int getFront_middle_strain() {
        return front_middle_strain;
    }

    public int getFront_side_strain() {
        return front_side_strain;
    }

    public int getRear_side_strain() {
        return rear_side_strain;
    }

    public int getBoth_sides_stretch() {
        return both_sides_stretch;
    }

    public int getFront_strain() {
        return front_strain;
    }

    public int getRear_strain() {
        return rear_strain;
    }

    public int getBoth_sides_strain() {
        return both_sides_strain;
    }

    public int getFront_rear_stretch() {
        return front_rear_stretch;
    }

    public int getCooling_time() {
        return cooling_time;
    }

    public int getHeat_position() {
        return heat_position;
    }

    /**
     * film_length is separate from film_width; each has its own getter and setter.
     */
    public int getFilm_length() {
        return film_length;
    }

    public int getTorque_pack() {
        return torque_pack;
    }

    public int getFront_panel() {
        return front_panel;
    }

    public int getRear_panel() {
        return rear_panel;
    }

    public int getFront_shrink_length() {
        return front_shrink_length;
    }

    public int getFront_shrink_time() {
        return front_shrink_time;
    }

    public int getRear_shrink_length() {
        return rear_shrink_length;
    }

    public int getRear_shrink_time() {
        return rear_shrink_time;
    }

    public int getSide_panel_move_time() {
        return side_panel_move_time;
    }

    public int getSide_panel_move_length() {
        return side_panel_move_length;
    }

    public int getFront_rear_strain() {
        return front_rear_strain;
    }

    /**
     * Like every other getter here, it only reads the field and has no side effects, so calling it
     * after GetPackerParam returns whatever the object holds at that moment.
     */
    public int getLifter_down_on() {
        return lifter_down_on;
    }

}
