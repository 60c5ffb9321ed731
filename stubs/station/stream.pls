[playlist]
NumberOfEntries=2
File1={base}/stream.mp3
Title1=Radio Demo
Length1=-1
File2={base}/stream2.mp3
Title2=Radio Demo (backup)
Length2=-1
Version=2
