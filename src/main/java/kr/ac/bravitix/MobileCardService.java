package kr.ac.bravitix;

import kr.ac.s1.mobilecardlib.S1MobileCardService;

/**
 * S1 모바일 열람증 서비스 클래스
 */
public class MobileCardService extends S1MobileCardService {

}
