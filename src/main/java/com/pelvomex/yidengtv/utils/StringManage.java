/*
 * Holds regular expressions for common input formats and thin static checks that run them with
 * Pattern.matches, so each pattern must match the whole string rather than a part of it. Alongside
 * the checks are two URL encoders, a byte-length truncator and a query-string parser. The parser
 * first calls IsWeb as a gate and only then splits the raw query. All members are static, and the
 * only shared state is the final pattern strings.
 */
package com.pelvomex.yidengtv.utils;

import android.net.Uri;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class StringManage {
    /**
     * Optional leading '-' or '+' followed by one or more digits: "+12" and "-7" match, while
     * "1.5" and "" do not.
     */
    public final static String NumberReg = "^(-|\\+)?\\d+$";
    /**
     * Two lookaheads require at least one letter and one digit anywhere in the input, and the
     * total length is 6 to 16 characters of any kind. So "abc123" matches and "abcdef" does not.
     */
    public final static String pwdReg = "^(?=.*?[a-zA-Z])(?=.*?[0-9]).{6,16}$";
    public final static String jmPwdReg = "^[\\dA-Za-z0-9W]{6,100}$";
    public final static String payPwdReg = "^[0-9][\\d]{5}$";//6位数字密码
    /**
     * A 1 followed by exactly ten more digits, with no '+', spaces or dashes.
     */
    public final static String phoneReg = "^1[\\d]{10}$";
    public static final String emailReg = "^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$";
    /**
     * Joined with '|', so any input that passes either emailReg or phoneReg passes here.
     */
    public final static String emailAndPhoneReg = emailReg + "|" + phoneReg;
    //小写字母开头，后接3-16位小写字母、数字或下划线，或者直接是3-16个小写字母
    public final static String userNameReg = "^[a-z]+[a-z0-9_]{3,16}$|^[a-z]{3,16}$";
    //汉字、数字、字母、下划线,2-12位
    public final static String niChenReg = "^[a-zA-Z0-9_\\u4E00-\\u9FA5]{2,12}$";
    public final static String emailAndUserNameAndPhoneReg = emailReg + "|" + emailReg + "|" + phoneReg + "|" + "^0[\\d]{8,10}$/";
    /**
     * The "[^\\s]*" tail means whitespace anywhere after the "://" makes IsWeb reject the input,
     * and getQueryParams then returns an empty map.
     */
    public final static String webAddrReg = "[http|https|file]+://[^\\s]*";
    //\\u4E00-\\u9FA5汉字范围，·中间分隔符
    public final static String chineseNameReg = "[\\u4E00-\\u9FA5]{2,5}(?:·[\\u4E00-\\u9FA5]{2,5})*$";
    /**
     * Three whole-string alternatives: a fraction below 1 ending in a non-zero digit ("0.5"), a
     * whole number without a leading zero ("12"), or a number of 1 or more with a decimal part
     * ("12.50"). "0", "0.50" and "012" all fail.
     */
    public final static String moneyReg = "(^0\\.\\d*[1-9]$)|(^[1-9]\\d*)|(^[1-9]\\d*\\.\\d*\\d$)";
    /**
     * 5 to 11 digits, and a leading zero is allowed.
     */
    public final static String qqReg = "^[\\d]{5,11}$";
    //纬度或者经度的格式
    public final static String latOrLngReg = "^(\\d*\\.)?\\d+$";
    //身份证号码,15和18位
    public final static String cardReg = "^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}$|^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{4}$";
    //邮编
    public final static String codeReg = "^[1-9][0-9]{5}$";
    //银行卡号,16~19位
    public final static String bankReg = "^[0-9][\\d]{15,18}$";
    //日期格式：2018-12-14，或者2018/12/14，或者2018.12.14
    public final static String dateReg = "^[2][0]{1}[0-9]{2}(\\-|\\/|\\.)([0][1-9]|[1][0-2]|[1-9])(\\-|\\/|\\.)([0][1-9]|[1-9]|[1][0-9]|[2][0-9]|[3][0-1])$";
    public final static String GoodCodeReg = "^[0-9][\\d]{6}[\\d]*$";//至少7位数字
    //时间格式：小时1~24，分钟为两位数字
    public final static String TimeReg = "^([1-9]|[1][0-9]|[2][0-4]):[0-6][0-9]$";
    public final static String EndOfCom = "^*.com$";//以.com结尾
    public final static String color16Reg = "^#[0-9a-fA-F]{6}$";//16进制的颜色
    public final static String ipReg = "^((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))$";
    //匹配json的，{}包裹的model
    public final static String JsonReg = "^\\{[\\s*\"\\w+\":\"\\w+\",*\\s*]+\\}$";
    /**是否数字*/
    public static boolean IsNumber(String str){
        // Null is rejected before Pattern.matches, which would throw on it. The empty string fails
        // the pattern because at least one digit is required.
        if(str == null){
            return false;
        }
        boolean isnumber = Pattern.matches(NumberReg,str);
        if(isnumber){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 对URL进行转码
     *
     * @param str
     * @return
     */
    public static String encodeUrl(String str) {
        try {
            // Form encoding in UTF-8: spaces become '+', '/' becomes "%2F" and non-ASCII text
            // becomes %XX bytes. Any exception is swallowed and the argument is returned
            // unchanged.
            str = URLEncoder.encode(str, "utf-8");
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * 标准URL编码（UTF-8），+ → %20，/ 保留
     *
     * @param rawUrl 原始URL
     * @return 编码后的标准URL
     */
    public static String urlEncodeStandard(String rawUrl) {
        // Null and empty input both give "", and the catch returns the non-empty input, so this
        // method never returns null.
        if (rawUrl == null || rawUrl.isEmpty()) {
            return "";
        }
        try {
            // URLEncoder编码（空格→+，/→%2F）
            String encoded = URLEncoder.encode(rawUrl, StandardCharsets.UTF_8.name());
            // + → %20（符合URL标准）
            encoded = encoded.replace("+", "%20");
            // 保留/（%2F→/）
            encoded = encoded.replace("%2F", "/");
            return encoded;
        } catch (Exception e) {
            e.printStackTrace();
            return rawUrl; // 异常兜底
        }
    }

    /**是否json字符串*/
    public static boolean IsJsonStr(String str){
        // Same null guard as IsNumber, so null gives false instead of an exception.
        if(str == null){
            return false;
        }
        boolean isJson = Pattern.matches(JsonReg,str);
        if(isJson){
            return true;
        }else{
            return false;
        }
    }
    /**是否支付密码*/
    public static boolean IsPayPwd(String str){
        // This method and the Is* checks after it have no null check, so a null argument makes
        // Pattern.matches throw NullPointerException instead of returning false.
        boolean ispwd = Pattern.matches(payPwdReg,str);
        if(ispwd){
            return true;
        }else{
            return false;
        }
    }
    /**是否昵称即汉字、数字、字母、下划线,2-12位*/
    public static boolean IsNiChen(String str){
        boolean isUsername = Pattern.matches(niChenReg,str);
        if(isUsername){
            return true;
        }else{
            return false;
        }
    }

    /**是否电话号码*/
    public static boolean IsPhoneNumber(String str){
        boolean isphone = Pattern.matches(phoneReg,str);
        if(isphone){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 至少7位数字
     */
    public static boolean IsGoodCode(String str){
        boolean isGoodCode = Pattern.matches(GoodCodeReg,str);
        if(isGoodCode){
            return true;
        }else{
            return false;
        }
    }
    /**是否ip的字符串*/
    public static boolean IsIP(String str){
        boolean ipst = Pattern.matches(ipReg,str);
        if(ipst){
            return true;
        }else{
            return false;
        }
    }
    /**纬度或者经度的格式*/
    public static boolean IsLatOrLng(String str){
        // The pattern allows no sign, so negative coordinates such as "-12.5" fail, while ".5" and
        // "12" pass.
        boolean isLatOrLnt = Pattern.matches(latOrLngReg,str);
        if(isLatOrLnt){
            return true;
        }else{
            return false;
        }
    }

    /**是否金额*/
    public static boolean IsMoney(String str){
        boolean isMonery = Pattern.matches(moneyReg,str);
        if(isMonery){
            return true;
        }else{
            return false;
        }
    }
    /**是否网址*/
    public static boolean IsWeb(String str){
        // getQueryParams uses this check as its gate, so any input that fails here also yields an
        // empty parameter map there.
        boolean isweb = Pattern.matches(webAddrReg,str);
        if(isweb){
            return true;
        }else{
            return false;
        }
    }

    /**是否用户名*/
    public static boolean IsUserName(String str){
        // "abcd" passes the first alternative ('a' then "bcd"). "ab" is too short for both
        // alternatives, and "1abc" fails because both must start with a lowercase letter.
        boolean isUsername = Pattern.matches(userNameReg,str);
        if(isUsername){
            return true;
        }else{
            return false;
        }
    }
    /**邮箱或者电话格式*/
    public static boolean IsEmailOrPhone(String str){
        boolean isOrMobile = Pattern.matches(emailAndPhoneReg,str);
        if(isOrMobile){
            return true;
        }else{
            return false;
        }
    }
    /**是否密码*/
    public static boolean IsPwd(String str){
        boolean ispwd = Pattern.matches(pwdReg,str);
        if(ispwd){
            return true;
        }else{
            return false;
        }
    }
    /**按字节长度截取字符串，达到maxLength且未到末尾时截断，ok为true则加...*/
    public static String cutStr(String str, int maxLength, boolean ok) {
        String returnStr = "";
        // Null gives "", and an empty string skips the loop, so it also returns "".
        if (str == null)
            return returnStr;
        char[] c = str.toCharArray();
        int len = c.length;
        int tempLen = 0;
        String tempStr = "";
        // Lengths are counted in bytes of the default charset, which is UTF-8 on Android: a
        // Chinese character counts as 3 and an ASCII letter as 1.
        int totalLen = str.getBytes().length;
        // Characters are added one at a time and the byte length is measured again each time. The
        // first prefix that reaches maxLength is returned if it is shorter than the whole string,
        // so the result can overshoot by part of the last character. With maxLength 4, "中文字" (9
        // bytes) gives "中文" (6 bytes), and "abcdef" with maxLength 3 gives "abc".
        for (int i = 0; i < len; i++) {
            tempStr += c[i];
            tempLen = tempStr.getBytes().length;
            if(tempLen < maxLength){
                continue;
            }
            // When the prefix that reaches maxLength is already the whole string, nothing is cut:
            // the loop finishes and returns it without "...". With maxLength 0 or less, the first
            // character already reaches the limit.
            if(tempLen < totalLen){
                if (ok) {
                    return tempStr + "...";
                } else {
                    return tempStr;
                }
            }
        }
        return tempStr;
    }


    /**
     * 判断字符串是否不为null且不为空字符串""
     */
    public static boolean isNotNullAndEmty(String str) {
        // Only null and "" count as empty, so whitespace such as " " returns true.
        if (str == null)
            return false;
        return !str.equals("");
    }

    /**
     * 提取URL中的所有参数并存入Map
     * @param url 完整的URL字符串
     * @return 键值对形式的参数Map（key=参数名，value=参数值，无参数时返回空Map）
     */
    public static Map<String, String> getQueryParams(String url) {
        // 初始化Map，用于存储参数
        Map<String, String> paramMap = new HashMap<>();
        
        // 不是有效网址时直接返回空Map
        if (!IsWeb(url)) {
            // Input that fails IsWeb, such as a string containing whitespace, never reaches URI
            // parsing.
            return paramMap;
        }
        
        // URI rejects malformed input with URISyntaxException, which the catch below absorbs.
        try {
            // 1. 解析URL，提取query部分（?后面、#前面的字符串）
            URI uri = new URI(url);
            // The raw query is split first and each name and value decoded after, so an encoded
            // '&' or '=' stays inside its value.
            String query = uri.getRawQuery();
            if (query == null) {
                return paramMap; // 无参数，返回空Map
            }
            
            // 2. 按&分割参数，再按=分割键和值
            String[] paramArr = query.split("&");
            for (String param : paramArr) {
                // Split at the first '=', so a value keeps its own '=' (base64 padding); only parts
                // with a non-empty value are kept: from "a=1&b&c=&d=1=2", a and d ("1=2") survive.
                String[] kv = param.split("=", 2);
                // 确保每个参数都有键和值
                if (kv.length == 2 && !kv[1].isEmpty()) {
                    // A repeated name keeps its last value because put overwrites, so "a=1&a=2"
                    // yields a=2.
                    paramMap.put(Uri.decode(kv[0]), Uri.decode(kv[1]));
                }
            }
        } catch (Exception e) {
            // 解析异常时返回已解析的参数
        }
        
        return paramMap;
    }
}
