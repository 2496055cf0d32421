/*
 * Mutable public-field record shared across screens; Topics fills only day, imagename, audio, pdf,
 * pdftype, title, isoffer, ischecked and isview, and leaves the rest at their defaults.
 */
package cj.m.bimaclub;

import java.util.ArrayList;

public class UserModel {
    /**
     * iscancel starts as "0", while isview stays null until it is assigned.
     */
    public String iscancel="0",isview;
    public String id,orderid,mobile,desc,status,paymentmode,insc,qty,rating,distance,shipping,customername,customermobile,address,lat,lnd,cashtocollect,deliveryamount,ttlproduct,isactive;
    public ArrayList<UserModel> list;
    public float star;
    public String date,name,sizename,sizeid,mrp,discount,pricelist,tags,sec,newprice,description;
    int imglength=0;
    public ArrayList<UserModel> imagelist=new ArrayList<>();
    public ArrayList<UserModel> sizelist=new ArrayList<>();
    public boolean isk=true,isshown=false;
    /**
     * ischecked defaults to locked (false); Topics sets it explicitly for every row it parses.
     */
    public boolean ischecked=false;
    double qtyx=0,amountx=0;
    public String images;
    int unit;
    public String unitx,unix;
    double price,minqty;
    double ttlamount=0;
    public int image;
    public String imagename;
    public String title,day;
    public String audio;
    public String pdf;
    public String pdftype;
    public String isv,isoffer;
    public String area;
    public String topics;
}
