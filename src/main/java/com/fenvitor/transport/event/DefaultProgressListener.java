/*
 * Tracks one transfer's progress from incoming ProgressEvents. It records start and end times,
 * total, completed and resumed byte counts, and a per-listener speed sampler. It also feeds the
 * shared global upload and download samplers and throttles byte events through two static rate
 * limiters, so every listener draws on the same bandwidth budget. progressChanged mutates this
 * state, and progress() turns it into display text, a percentage and a speed.
 */
package com.fenvitor.transport.event;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class DefaultProgressListener implements ProgressListener{

    /**
     * This shared instance carries mutable progress state, so every caller using it updates the
     * same counters.
     */
    public static final DefaultProgressListener INSTANCE = new DefaultProgressListener();

    /**
     * 任务编号
     */
    private String taskId;

    /**
     * 开始时间
     */
    long start;
    /**
     * 结束时间
     */
    long end;

    /**
     * 文件总计大小
     */
    long totalSize;

    /**
     * 数据传输完成后有效载荷大小
     */
    long completedSize;

    /**
     * 数据传输完成后断点续传跳过的大小
     */
    long breakpointSize;

    /**
     * 传输事件是否结束
     */
    boolean completed = false;

    /**
     * 是否为小文件，即文件大小小于请求最大包长
     */
    boolean smallFile = false;

    /**
     * 暂停状态
     */
    public final AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * 实时网络速度计算器
     */
    NetworkSpeedV1 networkSpeed = new NetworkSpeedV1();

    /**
     * 全局上传网络速度
     */
    public static final NetworkSpeedV1 GLOBAL_NETWORK_UPLOAD_SPEED = new NetworkSpeedV1();

    /**
     * 全局下载网络速度
     */
    public static final NetworkSpeedV1 GLOBAL_NETWORK_DOWNLOAD_SPEED = new NetworkSpeedV1();

    /**
     * 20971520 is 20 × 1024 × 1024. Because the limiters are acquired one permit per byte, the
     * default allows 20 MiB per second.
     */
    public static final int DEFAULT_RATE = 20971520;

    /**
     * 请求速率限制器
     */
    public static final RateLimiter REQUEST_RATE_LIMITER = RateLimiter.create(DEFAULT_RATE);

    /**
     * 接口响应速率限制器
     */
    public static final RateLimiter RESPONSE_RATE_LIMITER = RateLimiter.create(DEFAULT_RATE);

    public DefaultProgressListener(){}

    public DefaultProgressListener(String taskId){this.taskId=taskId;}


    /**
     * 当事件发生时被调用
     *
     * @param progressEvent 代表所发生的事件, 请检查{@link ProgressEvent#getEventType()}
     *                      以决定如何处理此事件. 对于有数据传输相关的事件,
     *                      请检查{@link ProgressEvent#getBytes()}了解事件传送的字节数.
     */
    @Override
    public void progressChanged(ProgressEvent progressEvent) {
        ProgressEventType eventType = progressEvent.getEventType();
        switch (eventType) {
            case TRANSFER_STARTED_EVENT:
                start = System.nanoTime();
                break;
            case TRANSFER_COMPLETED_EVENT:
                // end is also refreshed on every byte event, so end minus start spans up to the
                // latest activity.
                end = System.nanoTime();
                completed = true;
                printSpeed(progressEvent);
                break;
            case REQUEST_CONTENT_LENGTH_EVENT:
            case RESPONSE_CONTENT_LENGTH_EVENT:
                // For small files, each length event restarts the count at this request's size.
                // Otherwise only the first length event sets totalSize, and later ones are ignored
                // while it is nonzero.
                if (smallFile){
                    totalSize = progressEvent.getBytes();
                    completedSize = 0;
                }else if (totalSize == 0){
                    totalSize = progressEvent.getBytes();
                }
                printSpeed(progressEvent);
                break;
            case REQUEST_BYTE_TRANSFER_EVENT:
                // The global samplers aggregate across all listeners, while networkSpeed measures
                // only this transfer.
                GLOBAL_NETWORK_UPLOAD_SPEED.sample(progressEvent.getBytes());
                networkSpeed.sample(progressEvent.getBytes());
                end = System.nanoTime();
                // Only small files count bytes as they flow. Larger transfers advance
                // completedSize on REQUEST_COMPLETED_EVENT instead.
                if (smallFile){
                    completedSize += progressEvent.getBytes();
                }
                try{
                    int permits = (int) progressEvent.getBytes();
                    // RateLimiter.acquire rejects non-positive permits, so zero-byte events skip
                    // throttling. Any limiter exception is swallowed so that progress reporting
                    // continues.
                    if (permits>0){
                        REQUEST_RATE_LIMITER.acquire(permits);
                    }
                }catch (Exception e){}
                printSpeed(progressEvent);
                break;
            case RESPONSE_BYTE_TRANSFER_EVENT:
                GLOBAL_NETWORK_DOWNLOAD_SPEED.sample(progressEvent.getBytes());
                networkSpeed.sample(progressEvent.getBytes());
                end = System.nanoTime();
                if (smallFile){
                    completedSize += progressEvent.getBytes();
                }
                try{
                    int rate = (int) RESPONSE_RATE_LIMITER.getRate();
                    // At rates of 1 MiB/s or more, the whole event is acquired at once. Below
                    // that, it is split into one-second chunks.
                    if (rate>=1024*1024){
                        int permits = (int) progressEvent.getBytes();
                        if (permits>0){
                            RESPONSE_RATE_LIMITER.acquire(permits);
                        }
                    }else{
                        // acquire in chunks of at most one second's worth of permits, remainder last
                        int bytes = (int) progressEvent.getBytes();
                        // Example: with a rate of 100000 and 250000 bytes, count is 3, so the loop
                        // acquires 100000, then 100000, then the remainder 50000. With 200000
                        // bytes, the final remainder is 0 and is skipped.
                        int count = bytes/rate + 1;
                        for (int i=1;i<=count;i++){
                            if (i == count) {
                                int permits = bytes % rate;
                                if (permits>0){
                                    RESPONSE_RATE_LIMITER.acquire(permits);
                                }
                            }else {
                                RESPONSE_RATE_LIMITER.acquire(rate);
                            }
                        }
                    }
                }catch (Exception e){}
                printSpeed(progressEvent);
                break;
            case REQUEST_BYTE_BREAKPOINT_EVENT:
            case RESPONSE_BYTE_BREAKPOINT_EVENT:
                // The value is assigned rather than added, so it holds the bytes skipped by
                // resuming. progress() adds it to completedSize.
                this.breakpointSize = progressEvent.getBytes();
                break;
            case REQUEST_COMPLETED_EVENT:
                completedSize += progressEvent.getBytes();
                break;
            default:
                break;
        }
    }

    @Override
    public long speed(){
        return networkSpeed.speed();
    }

    void printSpeed(ProgressEvent event){

    }

    @Override
    public ProgressModel progress(){
        // Example: a totalSize of 3145728 with a size of 1572864 yields "1.50MB/3.00MB" and 50.
        // The unit is chosen by totalSize, and both figures are shown in that unit.
        long size = this.completedSize + this.breakpointSize;
        //实例化返回值
        ProgressModel progressModel = new ProgressModel();
        String text = size + "B/" + this.totalSize + "B";
        if (this.totalSize>1024L*1024*1024){
            text = String.format("%.2f",size/1024.0/1024/1024)+"GB/"+String.format("%.2f",this.totalSize/1024.0/1024/1024)+"GB";
        }else if (this.totalSize>1024*1024L){
            text = String.format("%.2f",size/1024.0/1024)+"MB/"+String.format("%.2f",this.totalSize/1024.0/1024)+"MB";
        }else if (this.totalSize>1024){
            text = String.format("%.2f",size/1024.0)+"KB/"+String.format("%.2f",this.totalSize/1024.0)+"KB";
        }
        progressModel.setText(text);
        if (this.totalSize>0){
            // Multiplying by 100 before dividing keeps the integer percentage from truncating to
            // 0. A zero total reports 0 instead of dividing by zero.
            progressModel.setProgress((int) (100L * size / this.totalSize));
        }else{
            progressModel.setProgress(0);
        }
        progressModel.setSpeed(networkSpeed.speed());
        return progressModel;
    }

    @Override
    public String taskId() {
        return taskId;
    }

    @Override
    public boolean isComplete() {
        // Becomes true only on TRANSFER_COMPLETED_EVENT, and progressChanged never clears it.
        return this.completed;
    }

}
