package galbefen.uploadfile;

// 업로드 중인 파일 하나 : 마지막 요청 시간, 로컬 파일, 응답할 이름, 완료시 옮길 경로, 첫 요청의 보안키
class UploadEntry {
	long uploadTime;
	String localPath;
	String fileName;
	String targetPath;
	String securityKey;
}
