package com.netease.LSMediaCapture;

/**
 * 视频参数设置類
 *
 */
public final class VideoParaFactory {

    /**
     * 获取视频配置
     *
     * @param videoQuality 视频质量
     * @param scale_16x9   宽高比例 true:16:9 false:4:3
     */
    public static lsMediaCapture.VideoPara createVideoPara(lsMediaCapture.VideoQuality videoQuality, boolean scale_16x9) {
        // An unmatched quality falls to default and returns VideoPara with no fields set.
        lsMediaCapture.VideoPara videoPara = new lsMediaCapture.VideoPara();
        switch (videoQuality) {
            case MEDIUM:
                // Bitrates are in bits per second, so 400 * 1000 is 400 kbps.
                videoPara.setFps(20);
                // Width is the larger side in both ratios; scale_16x9 changes height and bitrate.
                if(scale_16x9){
                    videoPara.setWidth(480);
                    videoPara.setHeight(272);
                    videoPara.setBitrate(400 * 1000);
                }else {
                    videoPara.setWidth(480);
                    videoPara.setHeight(360);
                    videoPara.setBitrate(450 * 1000); // bit per second.
                }
                break;
            case HIGH:
                videoPara.setFps(20);
                if (scale_16x9) {
                    videoPara.setWidth(640);
                    videoPara.setHeight(360);
                    videoPara.setBitrate(500 * 1000);
                } else {
                    videoPara.setWidth(640);
                    videoPara.setHeight(480);
                    videoPara.setBitrate(600 * 1000); // bit per second.
                }
                break;
            // SUPER and SUPER_HIGH ignore scale_16x9; SUPER_HIGH drops to 15 fps at 1280x720.
            case SUPER:
                videoPara.setFps(20);
                videoPara.setWidth(960);
                videoPara.setHeight(540);
                videoPara.setBitrate(800 * 1000);
                break;
            case SUPER_HIGH:
                videoPara.setFps(15);
                videoPara.setWidth(1280);
                videoPara.setHeight(720);
                videoPara.setBitrate(1200 * 1000);
                break;
            default:
                break;
        }
        return videoPara;
    }
}
