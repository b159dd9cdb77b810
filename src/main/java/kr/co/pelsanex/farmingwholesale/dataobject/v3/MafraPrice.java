/*
 * Maps one JSON price record into public fields and turns a JSON array of such records into a list
 * in array order. Two records count as equal when their identifiers match, and the hash code comes
 * from the same field, so lists and hash-based collections treat them as one entry. The other
 * methods build display text from the stored fields: the bid date and time reformatted from the
 * yyyyMMddHHmmss number, market and company names cut at a marker, the origin split into words,
 * and the standard broken over two lines.
 */
package kr.co.pelsanex.farmingwholesale.dataobject.v3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrotor.java.JSONUtil;
import net.velrotor.java.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MafraPrice {
    /**
     * Reads biddatetime as 14 digits (year, month, day, hour, minute, second); the three formats
     * below reprint the parsed Date as full date-time, date only or time only.
     */
    public static SimpleDateFormat sdp = new SimpleDateFormat("yyyyMMddHHmmss");
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    public static SimpleDateFormat sdfForDate = new SimpleDateFormat("yyyy.MM.dd");
    public static SimpleDateFormat sdfForTime = new SimpleDateFormat("HH:mm:ss");

    public String identifier;
    public String orgno;//쿼리한 기관 코드
    public String riseno;

    public int querydate;
    public int biddate;//거래 일자
    public long biddatetime;//거래 일시
    public int price;//가격
    public float kg;//Kg
    public float kgprice;//Kg 가격
    public int bundlequantity;//1묶음
    public int quantity;//1포형
    public float totalkg;//거래량(톤)

    //산지
    public String sanjicode;
    public String sanji;

    //등급
    public String gradecode;
    public String grade;

    //규격
    public String standardcode;
    public String standard;

    //도매시장
    public int marketcode;
    public String marketname;

    //회사
    public int cocode;
    public String coname;

    //품종
    public String lcode;
    public String lclassname;
    public String mcode;
    public String mclassname;
    public String scode;
    public String sclassname;

    /**
     * Most text fields are cast straight from the object, so a field stored with another JSON type
     * would throw ClassCastException here; numeric fields go through JSONUtil.
     */
    public MafraPrice(JSONObject item) {

        this.identifier = (String) item.get("identifier");
        this.orgno = (String) item.get("orgno");//쿼리한 기관 코드
        this.riseno = (String) item.get("riseno");

        this.querydate = JSONUtil.getInt(item, "querydate");
        this.biddate = JSONUtil.getInt(item, "biddate");//거래 일자
        this.biddatetime = JSONUtil.getLong(item, "biddatetime");//거래 일시
        this.price = JSONUtil.getInt(item, "price");//가격
        // kg must arrive as a numeric string: a missing value or one that is not a string makes
        // the constructor throw.
        this.kg = Float.parseFloat((String) item.get("kg"));//Kg
        this.kgprice = JSONUtil.getDouble(item, "kgprice").floatValue();//Kg 가격
        this.bundlequantity = JSONUtil.getInt(item, "bundlequantity");//1묶음
        this.quantity = JSONUtil.getInt(item, "quantity");//1포형
        this.totalkg = JSONUtil.getDouble(item, "totalkg").floatValue();//거래량(톤)

        //산지
        this.sanjicode = (String) item.get("sanjicode");
        this.sanji = (String) item.get("sanji");

        //등급
        this.gradecode = (String) item.get("gradecode");
        this.grade = (String) item.get("grade");

        //규격
        try {
            this.standardcode = (String) item.get("standardcode");
        } catch (Exception e) {
        }
        if (this.standardcode == null) {
            try {
                this.standardcode = JSONUtil.getInteger(item, "standardcode").toString();
            } catch (Exception e) {
            }
        }
        this.standard = (String) item.get("standard");
        this.marketcode = JSONUtil.getInt(item, "marketcode");
        this.marketname = (String) item.get("marketname");

        //회사
        this.cocode = JSONUtil.getInt(item, "cocode");
        this.coname = (String) item.get("coname");

        //품종
        this.lcode = (String) item.get("lcode");
        this.lclassname = (String) item.get("lclassname");
        this.mcode = (String) item.get("mcode");
        this.mclassname = (String) item.get("mclassname");
        this.scode = (String) item.get("scode");
        this.sclassname = (String) item.get("sclassname");
    }

    /**
     * Each element must be a JSONObject. An empty array gives an empty list, and a bad element
     * stops the whole parse with an exception.
     */
    public static List<MafraPrice> parseJsonArray(JSONArray jsonArray) {
        int size = jsonArray.size();
        List<MafraPrice> list = new ArrayList<MafraPrice>();
        for (int i = 0; i < size; i++) {
            JSONObject object = (JSONObject) jsonArray.get(i);
            list.add(new MafraPrice(object));
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        // Matching identifiers, as StringUtil.equals judges them, make two records equal;
        // otherwise the result falls back to Object identity.
        if (o instanceof MafraPrice) {
            MafraPrice another = (MafraPrice) o;
            if (StringUtil.equals(this.identifier, another.identifier)) {
                return true;
            }
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals so that equal records share a hash; a null identifier
        // hashes to 0.
        return identifier != null ? identifier.hashCode() : 0;
    }

    /**
     * Prints the stack trace and returns "" when biddatetime does not parse; the two getters below
     * handle failure the same way.
     */
    public String formattedBiddatetime() {
        try {
            Date date = sdp.parse(Long.toString(this.biddatetime));
            return sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getFormattedBiddate() {
        try {
            Date date = sdp.parse(Long.toString(this.biddatetime));
            return sdfForDate.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getFormattedBidTime() {
        try {
            Date date = sdp.parse(Long.toString(this.biddatetime));
            return sdfForTime.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Keeps the text before the first "도매", so "X도매시장" gives "X"; a name without it comes back
     * whole, and null gives "".
     */
    public String getShortMarketName() {
        if (this.marketname == null) return "";

        int idx = this.marketname.indexOf("도매");
        if (idx < 0) return this.marketname;
        else return this.marketname.substring(0, idx);
    }

    /**
     * Cuts the company name at the first "(", so "ABC(주)" gives "ABC"; null gives "".
     */
    public String getShortCoName() {
        if (this.coname == null) return "";

        int idx = this.coname.indexOf("(");
        if (idx < 0) return this.coname;
        else return this.coname.substring(0, idx);
    }

    /**
     * Removes every "광역시" and then splits on single spaces, so "A광역시 B구" gives ["A", "B구"]. Two
     * spaces in a row leave an empty element, and null gives an empty array.
     */
    public String[] getSanjiComponents() {
        if(this.sanji == null){
            return new String[0];
        }else {
            return this.sanji.replaceAll("광역시", "").split(" ");
        }
    }

    /**
     * Breaks at the first space only, so "10kg 상자 특" gives "10kg" and "상자 특" on two lines; text
     * without a space is returned as is, and null gives "".
     */
    public String getMultiLinedStandard() {
        if(this.standard == null){
            return "";
        }else {
            int idx = this.standard.indexOf(" ");
            if (idx >= 0) {
                return this.standard.substring(0, idx).trim() + "\n" + this.standard.substring(idx, this.standard.length()).trim();
            }
            return this.standard;
        }
    }
}
