/*
 * Spring MVC controller under system/config that shows, imports and exports the application
 * configuration. show returns the properties of the base and optional types inside a JSON result.
 * The upload handler checks the posted file, reads it as UTF-8 text and passes the whole string to
 * the import manager. The export handler asks the same manager for the configuration text and
 * streams it back as a downloadable .cson file named after the current time. Upload reports
 * success or failure by writing JSON straight into the response writer, not through a return
 * value.
 */
package com.ralvalor.csagent.webui.functions.system.action;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.ralvalor.common.util.FreeworkDateEditor;
import com.ralvalor.common.util.JsonResult;
import com.ralvalor.common.util.JsonUtils;
import com.ralvalor.csagent.webui.base.action.BaseAction;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;
import com.ralvalor.csagent.webui.base.manager.AppPropType;
import com.ralvalor.csagent.webui.functions.system.manager.ImportAndExportManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 数据交换主程序的基础配置处理
 * 
 */
@Controller("baseConfigAction")
@RequestMapping("system/config")
public class ConfigAction extends BaseAction
{
	@Resource
	private AppPropManager appPropManager;
	@Resource
	private ImportAndExportManager importAndExportManager;

	@RequestMapping("index")
	public void index(Model model)
	{

	}

	@RequestMapping("show")
	@ResponseBody
	public JsonResult show()
	{
		try
		{
			Map<String, Object> rst = Maps.newHashMap();
			// The page script reads the properties of both types under the single key configList.
			rst.put("configList", appPropManager.findByType(AppPropType.app_base, AppPropType.app_optional));
			return JsonResult.success(rst);
		}
		catch (Exception e)
		{
			// Any failure becomes a failure result that carries the exception message, so the
			// caller gets a JSON answer instead of an HTTP error.
			logger.error("show system config info error", e);
			return JsonResult.failure(e.getMessage());
		}
	}

	/**
	 * 导入配置信息文件
	 *
	 * @param configFile 要导入的配置文件
	 * @param response 响应
	 * @throws IOException 导入文件异常
	 */
	@RequestMapping("uploadConfigFile")
	@ResponseBody
	public void uploadConfigFile(MultipartFile configFile, HttpServletResponse response) throws IOException{
		// The method returns nothing, so the JSON written below is the only body, sent with an
		// HTML content type.
		response.setContentType("text/html;charset=utf-8;");
		PrintWriter writer = response.getWriter();
		try{
			// Each Assert throws IllegalArgumentException with the given message. For example, an
			// upload named config.json fails at the extension check, and the catch sends that
			// message back.
			Assert.notNull(configFile,"导入文件不能为空");
			Assert.isTrue(!configFile.isEmpty(),"导入文件不能为空");
			Assert.isTrue(configFile.getOriginalFilename().endsWith(".cson"),"导入文件格式不对,请导入.cson文件");
			// The whole file is read into memory as one string before the import starts.
			importAndExportManager.importConfig(CharStreams.toString(new InputStreamReader(configFile.getInputStream(),
					Charsets.UTF_8)));
			writer.write(JsonUtils.toJsonStr(JsonResult.success(configFile.getOriginalFilename())));
		}catch(Exception e){
			// Validation messages from the Asserts reach the user unchanged. Any other error logs
			// the full stack trace and returns a generic failure message.
			if(e instanceof IllegalArgumentException){
				logger.error("update config file error!" + e.getMessage());
				writer.write(JsonUtils.toJsonStr(JsonResult.failure(e.getMessage())));
			}else{
				logger.error("update config file error!",e);
				writer.write(JsonUtils.toJsonStr(JsonResult.failure("导入配置信息失败,请检查要导入的文件!")));
			}
		}
	}

	/**
	 * 导出配置信息文件
	 *
	 * @param response 响应
	 * @throws IOException 导出文件异常
	 */
	@RequestMapping("exportConfigFile")
	public void exportConfigFile(HttpServletResponse response) throws IOException{
		// 设置编码
		response.setCharacterEncoding("utf-8");
		// 定义响应请求信息
		response.setHeader("Content-Disposition", "attachment;filename=\""+ FreeworkDateEditor.formatLongStr(new Date()) + ".cson\"");
		// 定义返回页面信息为文本
		response.setContentType("text/html");
		// There is no try block, so an exception from exportConfig propagates out of the handler.
		PrintWriter writer = response.getWriter();
		String content = importAndExportManager.exportConfig();
		// The text is flushed so the download body is sent once the headers above are set.
		writer.print(content);
		writer.flush();
	}

}
