package com.meltetor.dolly.model;

// 收支/积分明细: no field is read yet
public class MoneyModel {
}
