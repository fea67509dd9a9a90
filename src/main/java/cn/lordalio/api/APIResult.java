/*
 * Wraps an HTTP-style response: a numeric code, an error text and a result string. isSuccess
 * treats 200, 201 and 202 as success, and getDetail maps a code to a Chinese description, using a
 * single success text for all three success codes and an undefined-error text for any code it does
 * not list.
 */
package cn.lordalio.api;

public class APIResult {
	//内部错误
	public static final int RESPCODE_INTERNAL_SERVER_ERROR=500;
	//请求的地址不存在或者包含不支持的参数
	public static final int RESPCODE_BAD_REQUEST=400;
	//未授权
	public static final int RESPCODE_UNAUTHORIZED=401;
	//被禁止访问
	public static final int RESPCODE_FORBIDDEN=403;
	//请求的资源不存在
	public static final int RESPCODE_NOT_FOUND=404;
	
	//请求已经被执行
	public static final int RESPCODE_OK=200;
	//新建数据成功
	public static final int RESPCODE_CREATED=201;
	//请求已被接受
	public static final int RESPCODE_ACCEPTED=202;
	
	
	
	/**
	 * Descriptions returned by getDetail; the three success codes share STRING_SUCCESS.
	 */
	private static final String STRING_INTERNAL_SERVER_ERROR="内部错误";
	private static final String STRING_BAD_REQUEST="请求的地址不存在或者包含不支持的参数";
	private static final String STRING_UNAUTHORIZED="未授权";
	private static final String STRING_FORBIDDEN="被禁止访问";
	private static final String STRING_NOT_FOUND="请求的资源不存在";
	
	private static final String STRING_SUCCESS="成功";

	private static final String STRING_UNDEFINE="未定义的错误";
	
	
	//表示HTTP错误代码，200表明正确代表请求被执行
	public int responseCode;
	
	//错误描述
	public String error;
	
	/**
	 * Not read by isSuccess or getDetail.
	 */
	public String result;
	
	
	/**
	 * Every other code counts as failure, including 204 and the int default of 0 when responseCode
	 * was never set.
	 */
	public boolean isSuccess(){
		return responseCode==RESPCODE_OK|| responseCode==RESPCODE_CREATED || responseCode==RESPCODE_ACCEPTED;
	}
	

	
	public String getDetail(){
		
		String message;
		//根据错误代码输出错误代码描述
		switch(responseCode){
			case RESPCODE_OK:
			case RESPCODE_CREATED:
			case RESPCODE_ACCEPTED:message=STRING_SUCCESS;
				break;
			case RESPCODE_INTERNAL_SERVER_ERROR:message=STRING_INTERNAL_SERVER_ERROR;
				break;
			case RESPCODE_BAD_REQUEST:message=STRING_BAD_REQUEST;
				break;
			case RESPCODE_NOT_FOUND:message=STRING_NOT_FOUND;
				break;
			case RESPCODE_FORBIDDEN:message=STRING_FORBIDDEN;
				break;
			case RESPCODE_UNAUTHORIZED:message=STRING_UNAUTHORIZED;
				break;
			// Codes outside the listed cases, such as 302 or 0, fall through to the
			// undefined-error text.
			default:message=STRING_UNDEFINE;
		}
		return message;
	}
	
	
	
}
