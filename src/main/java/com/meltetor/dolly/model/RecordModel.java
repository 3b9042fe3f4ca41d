package com.meltetor.dolly.model;

// 抓中记录: no field is read yet
public class RecordModel {
}
