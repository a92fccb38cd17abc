package kd.fi.ai.mservice.builder.buildresult;

//辅助凭证结果
/**
 * 
    @Description : 辅助凭证结果
 */
public class BuildVchResult {
	


}
