package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    /**  Background color of the card. 
     */
    public static final int cardBackgroundColor=0x7f0300b3;
    /**  Corner radius of the card. 
     */
    public static final int cardCornerRadius=0x7f0300b4;
    /**  Elevation of the card. 
     */
    public static final int cardElevation=0x7f0300b5;
    /**  Max Elevation of the card. 
     */
    public static final int cardMaxElevation=0x7f0300b7;
    public static final int cardPreventCornerOverlap=0x7f0300b8;
    /**  Enable / disable compatible padding. 
     */
    public static final int cardUseCompatPadding=0x7f0300b9;
    public static final int cardViewStyle=0x7f0300ba;
    /**  Inner padding between the edges of the Card and children of the
             CardView. 
     */
    public static final int contentPadding=0x7f030126;
    /**  Bottom inner padding between the edges of the Card and children of the
             CardView. 
     */
    public static final int contentPaddingBottom=0x7f030127;
    /**  Left inner padding between the edges of the Card and children of the
             CardView. 
     */
    public static final int contentPaddingLeft=0x7f030129;
    /**  Right inner padding between the edges of the Card and children of the
             CardView. 
     */
    public static final int contentPaddingRight=0x7f03012a;
    /**  Top inner padding between the edges of the Card and children of the
             CardView. 
     */
    public static final int contentPaddingTop=0x7f03012c;

    private attr() {}
  }
  public static final class color {
    public static final int cardview_dark_background=0x7f05002b;
    public static final int cardview_light_background=0x7f05002c;
    public static final int cardview_shadow_end_color=0x7f05002d;
    public static final int cardview_shadow_start_color=0x7f05002e;

    private color() {}
  }
  public static final class dimen {
    public static final int cardview_compat_inset_shadow=0x7f060053;
    public static final int cardview_default_elevation=0x7f060054;
    public static final int cardview_default_radius=0x7f060055;

    private dimen() {}
  }
  public static final class style {
    public static final int Base_CardView=0x7f10000d;
    public static final int CardView=0x7f1000e4;
    public static final int CardView_Dark=0x7f1000e5;
    public static final int CardView_Light=0x7f1000e6;

    private style() {}
  }
  public static final class styleable {
    /**  Attributes of CardView. 
     */
    public static final int[] CardView={
      0x0101013f, 0x01010140, 0x7f0300b3, 0x7f0300b4, 0x7f0300b5, 
      0x7f0300b7, 0x7f0300b8, 0x7f0300b9, 0x7f030126, 0x7f030127, 
      0x7f030129, 0x7f03012a, 0x7f03012c
    };
    public static final int CardView_android_minHeight=1;
    public static final int CardView_android_minWidth=0;
    /**  Background color for CardView. 
     */
    public static final int CardView_cardBackgroundColor=2;
    /**  Corner radius of the card. 
     */
    public static final int CardView_cardCornerRadius=3;
    /**  Elevation of the card. 
     */
    public static final int CardView_cardElevation=4;
    /**  Max Elevation of the card. 
     */
    public static final int CardView_cardMaxElevation=5;
    public static final int CardView_cardPreventCornerOverlap=6;
    /**  Enable / disable compatible padding. 
     */
    public static final int CardView_cardUseCompatPadding=7;
    /**  Inner padding between the edges of the Card and children of the
             CardView. 
     */
    public static final int CardView_contentPadding=8;
    /**  Bottom inner padding between the edges of the Card and children of the
             CardView. 
     */
    public static final int CardView_contentPaddingBottom=9;
    /**  Left inner padding between the edges of the Card and children of the
             CardView. 
     */
    public static final int CardView_contentPaddingLeft=10;
    /**  Right inner padding between the edges of the Card and children of the
             CardView. 
     */
    public static final int CardView_contentPaddingRight=11;
    /**  Top inner padding between the edges of the Card and children of the
             CardView. 
     */
    public static final int CardView_contentPaddingTop=12;

    private styleable() {}
  }
}
