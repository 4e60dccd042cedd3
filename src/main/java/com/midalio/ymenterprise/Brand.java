/*
 * Holds the studio's fixed settings: its display name and host, user-agent suffix, notebook label
 * and hint, interface colours, and the starter note templates.
 */
package com.midalio.ymenterprise;

final class Brand {
	static final String NAME = "示例工作室", HOST = "studio.example";
	static final boolean STUDIO = false;
	static final String UA = "YMEnterprise/1.0.0 Android";
	static final String BOOK = "项目本", HINT = "例如 海外询盘一期";
	/**
	 * Colours are ARGB ints, so the leading 0xFF byte makes each one fully opaque.
	 */
	static final int INK = 0xFF123060, PAPER = 0xFFF5F8FC, ACCENT = 0xFF1757AB, PALE = 0xFFDBEBFE;
	/**
	 * Each row is a title followed by a body of prompt lines separated by blank lines.
	 */
	static final String[][] TEMPLATES = new String[][] {
		{"询盘跟进","目标市场和语言\n\n产品、规格、数量与交期\n\n报价口径、样品及待确认项\n\n下一次联系时间与负责人\n"},
		{"流程改造","谁在什么环节遇到问题\n\n现在使用的系统和手工步骤\n\n每天处理多少笔，每笔耗时多久\n\n首期必须实现的一个流程\n\n权限限制与目标时间\n"},
		{"项目验收","要验证的业务结果\n\n测试角色和前置数据\n\n正常步骤与预期结果\n\n异常情况及恢复办法\n\n实测记录、责任人和复查日期\n"}
	};
}
