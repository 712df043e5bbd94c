/*
 * Empty subclass of the push SDK's common service that adds no behaviour.
 */
package cn.ixmetia.wisdom.community.push;

import cn.jpush.android.service.JCommonService;

public class MyJPushService extends JCommonService {

}
