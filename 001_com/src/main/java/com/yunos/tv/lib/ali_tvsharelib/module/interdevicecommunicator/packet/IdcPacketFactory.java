/*
 * Maps numeric packet IDs to fresh packet objects and reports whether an ID is a known type.
 * createPacket and isRecognizedPacketID list the same eighteen IDs. A new packet type therefore
 * needs a constant here, a branch in createPacket, a case in isRecognizedPacketID, and a subclass
 * constructor that passes that same constant to its base.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.AssertEx;

public class IdcPacketFactory {

	/**
	 * Sentinel that BaseIdcPacket holds before a real ID is set; setPacketID and getPacketID both
	 * assert against it. It is package-private, so only this package compares against it.
	 */
	static final int IDC_PACKET_ID_INVALID = 9999;

	public static final int IDC_PACKET_ID_LoginReq = 10000; // 登录请求
	public static final int IDC_PACKET_ID_LoginResp = 10100; // 登录响应
	public static final int IDC_PACKET_ID_HeartBeat = 10200; // 心跳

	public static final int IDC_RAWPACKET_ID_OpCmd_MouseClick = 10400; // 鼠标事件
	public static final int IDC_RAWPACKET_ID_OpCmd_Key = 10500;// 按键事件
	public static final int IDC_RAWPACKET_ID_Ime_StartInput = 10600;// 开始输入
	public static final int IDC_RAWPACKET_ID_Ime_FinishInput = 10700;// 结束输入
	public static final int IDC_RAWPACKET_ID_Ime_TextChange = 10800;// 文本改变；copy，paste等事件
	public static final int IDC_RAWPACKET_ID_Ime_Action = 10900; // enter 键

	public static final int IDC_RAWPACKET_ID_DevInfoUpdate_DevName = 11000; // 设备名字改变
	public static final int IDC_RAWPACKET_ID_DevInfoUpdate_DdhParam = 11100; // ddh参数更新

	public static final int IDC_PACKET_ID_ModuleAvailability = 20000;// 模块可用性

	public static final int IDC_PACKET_ID_VConnData = 20100;
	public static final int IDC_PACKET_ID_VConnSyn = 20200;
	public static final int IDC_PACKET_ID_VConnFin = 20300;

	public static final int IDC_PACKET_ID_Cmd_LaunchSth = 20400; // 启动一应用或服务
	public static final int IDC_PACKET_ID_Cmd_PackageInfo_Req = 20500;// 获取包信息
	public static final int IDC_PACKET_ID_Cmd_PackageInfo_Resp = 20600;// 返回包信息

	/**
	 * Returns a new, empty packet whose ID its own constructor has already set, ready for
	 * decode(). An unknown ID calls AssertEx.logic(false) and, if that returns, yields null, so
	 * checking isRecognizedPacketID first avoids that path.
	 */
	static public BaseIdcPacket createPacket(int packetID) {
		BaseIdcPacket packet;

		// The chain is checked top to bottom; order does not change the result because every
		// constant is distinct.
		if (IDC_PACKET_ID_LoginReq == packetID) {
			packet = new IdcPacket_LoginReq();
		} else if (IDC_PACKET_ID_LoginResp == packetID) {
			packet = new IdcPacket_LoginResp();
		} else if (IDC_PACKET_ID_HeartBeat == packetID) {
			packet = new IdcPacket_HeartBeat();
		} else if (IDC_RAWPACKET_ID_OpCmd_MouseClick == packetID) {
			packet = new IdcRawPacket_OpCmd_MouseClick();
		} else if (IDC_RAWPACKET_ID_OpCmd_Key == packetID) {
			packet = new IdcRawPacket_OpCmd_Key();
		} else if (IDC_RAWPACKET_ID_Ime_StartInput == packetID) {
			packet = new IdcRawPacket_Ime_StartInput();
		} else if (IDC_RAWPACKET_ID_Ime_FinishInput == packetID) {
			packet = new IdcRawPacket_Ime_FinishInput();
		} else if (IDC_RAWPACKET_ID_Ime_TextChange == packetID) {
			packet = new IdcRawPacket_Ime_TextChange();
		} else if (IDC_RAWPACKET_ID_Ime_Action == packetID) {
			packet = new IdcRawPacket_Ime_Action();
		} else if (IDC_RAWPACKET_ID_DevInfoUpdate_DevName == packetID) {
			packet = new IdcRawPacket_DevInfoUpdate_DevName();
		} else if (IDC_RAWPACKET_ID_DevInfoUpdate_DdhParam == packetID) {
			packet = new IdcRawPacket_DevInfoUpdate_DdhParam();
		} else if (IDC_PACKET_ID_ModuleAvailability == packetID) {
			packet = new IdcPacket_ModuleAvailability();
		} else if (IDC_PACKET_ID_VConnData == packetID) {
			packet = new IdcPacket_VConnData();
		} else if (IDC_PACKET_ID_VConnSyn == packetID) {
			packet = new IdcPacket_VConnSyn();
		} else if (IDC_PACKET_ID_VConnFin == packetID) {
			packet = new IdcPacket_VConnFin();
		} else if (IDC_PACKET_ID_Cmd_LaunchSth == packetID) {
			packet = new IdcPacket_Cmd_LaunchSth();
		} else if (IDC_PACKET_ID_Cmd_PackageInfo_Req == packetID) {
			packet = new IdcPacket_Cmd_PackageInfo_Req();
		} else if (IDC_PACKET_ID_Cmd_PackageInfo_Resp == packetID) {
			packet = new IdcPacket_Cmd_PackageInfo_Resp();
		} else {
			packet = null;
			AssertEx.logic(false);
		}
		return packet;
	}

	/**
	 * Membership test for exactly the IDs createPacket handles. For example, 20500 falls through
	 * to break and gives true, while 9999 reaches default and gives false.
	 */
	static public boolean isRecognizedPacketID(int packetID) {
		boolean isRecognized = true;
		switch (packetID) {
		case IDC_PACKET_ID_LoginReq:
		case IDC_PACKET_ID_LoginResp:
		case IDC_PACKET_ID_HeartBeat:
		case IDC_RAWPACKET_ID_OpCmd_MouseClick:
		case IDC_RAWPACKET_ID_OpCmd_Key:
		case IDC_RAWPACKET_ID_Ime_StartInput:
		case IDC_RAWPACKET_ID_Ime_FinishInput:
		case IDC_RAWPACKET_ID_Ime_TextChange:
		case IDC_RAWPACKET_ID_Ime_Action:
		case IDC_RAWPACKET_ID_DevInfoUpdate_DevName:
		case IDC_RAWPACKET_ID_DevInfoUpdate_DdhParam:
		case IDC_PACKET_ID_ModuleAvailability:
		case IDC_PACKET_ID_VConnData:
		case IDC_PACKET_ID_VConnSyn:
		case IDC_PACKET_ID_VConnFin:
		case IDC_PACKET_ID_Cmd_LaunchSth:
		case IDC_PACKET_ID_Cmd_PackageInfo_Req:
		case IDC_PACKET_ID_Cmd_PackageInfo_Resp:
			break;

		default:
			isRecognized = false;
			break;
		}
		return isRecognized;
	}
}
